/*
 * Drives a settings screen where the user picks a chat background image and a blur radius, keeping
 * the choice in the shared ContextSessionData singleton. onViewCreated builds the screen, colours
 * it from the "bubble_fragment" section of the theme JSON, and fills a three-column grid from the
 * device gallery; if read permission is missing it asks first and reloads in
 * onRequestPermissionsResult. An image from the grid, the camera or the document picker goes to
 * changeChatBackground, which asks for confirmation, stores the URI and then opens the blur-radius
 * dialog. Confirming or closing that dialog restarts MainActivity with FLAG_ACTIVITY_CLEAR_TOP and
 * finishes the current activity. The camera path needs pendingCameraUri set before the capture
 * starts; it is kept across recreation through the saved instance state.
 */
package com.garviza.imessenger.os11.fragment.setting;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.garviza.imessenger.os11.ContextSessionData;
import com.garviza.imessenger.os11.R;
import com.garviza.imessenger.os11.activity.MainActivity;
import com.garviza.imessenger.os11.entity.SingleItemGallery;
import com.garviza.imessenger.os11.fragment.base.BaseFragment;
import com.garviza.imessenger.os11.ultility.ReadGalleryUltil;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundFragment extends BaseFragment implements View.OnClickListener {
    public static final String BACKGROUND_FRAGMENT = "BackgroundFragment";
    /**
     * Request codes for startActivityForResult; onActivityResult tells the camera and picker
     * results apart only by these two values, so they must stay distinct.
     */
    public final int SELECT_IMAGE=8930;
    public final int TAKE_PICTURE=2102;
    private ImageView imv_background_enable;
    private RecyclerView rv_gallery;
    /**
     * Backs GalleryAdapter directly. The gallery callbacks clear and refill this same list rather
     * than replacing it, so the adapter always reads the current contents.
     */
    private ArrayList<SingleItemGallery> arrUri;
    private GalleryAdapter galleryAdapter;
    /**
     * Working value edited by the seek bar in openBlurRadiusChooser; it reaches the session only
     * when "Set Blur Radius" is pressed.
     */
    int blurRadius;
    /**
     * File URI the camera app is told to write to. onClick sets it before launching the capture,
     * and onActivityResult reads it back, because the capture result carries no URI when
     * EXTRA_OUTPUT is given.
     */
    private Uri pendingCameraUri;
    /**
     * Snapshot of the session's background flag when the view was built; the back button compares
     * against it to decide whether a restart is needed.
     */
    boolean initCustomBackgroundOn;
    public static BackgroundFragment newInstance() {
        BackgroundFragment fragment=new BackgroundFragment();
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The camera's target outlives a recreation of the activity while the camera app runs.
        if (savedInstanceState != null) {
            pendingCameraUri = savedInstanceState.getParcelable("pendingCameraUri");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("pendingCameraUri", pendingCameraUri);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_background, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Returning true consumes touches that reach the root, so they do not fall through to
        // views lying under this fragment.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        initCustomBackgroundOn = ContextSessionData.getInstance().customBackgroundOn;

        FrameLayout fl_content_container = rootView.findViewById(R.id.fl_content_container);

        FrameLayout fl_toolbar = rootView.findViewById(R.id.fl_toolbar);
        ImageView imv_back = rootView.findViewById(R.id.imv_back);
        TextView tv_title = rootView.findViewById(R.id.tv_title);

        LinearLayout ll_camera = rootView.findViewById(R.id.ll_camera);
        TextView tv_camera = rootView.findViewById(R.id.tv_camera);

        LinearLayout ll_blur_radius = rootView.findViewById(R.id.ll_blur_radius);
        TextView tv_blur_radius = rootView.findViewById(R.id.tv_blur_radius);

        LinearLayout ll_photo_library = rootView.findViewById(R.id.ll_photo_library);
        TextView tv_photo_library = rootView.findViewById(R.id.tv_photo_library);

        LinearLayout ll_background_enable = rootView.findViewById(R.id.ll_background_enable);
        TextView tv_background_enable = rootView.findViewById(R.id.tv_background_enable);
        imv_background_enable = rootView.findViewById(R.id.imv_background_enable);

        arrUri = new ArrayList<>();
        rv_gallery = rootView.findViewById(R.id.rv_gallery);
        rv_gallery.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        galleryAdapter = new GalleryAdapter();
        rv_gallery.setAdapter(galleryAdapter);

        ll_camera.setOnClickListener(this);
        ll_blur_radius.setOnClickListener(this);
        ll_photo_library.setOnClickListener(this);
        ll_background_enable.setOnClickListener(this);

        imv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example: opened with the flag on and toggled twice, the values match again, so
                // only the back event is posted and MainActivity is not restarted. A net change
                // restarts MainActivity on a cleared stack instead.
                if (initCustomBackgroundOn == ContextSessionData.getInstance().customBackgroundOn) {
                    EventBus.getDefault().post(new BubbleColorFragment.BubbleFragmentBackClickMessageEvent());
                } else {
                    Intent mIntent = new Intent(getActivity(), MainActivity.class);
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(mIntent);
                    getActivity().finish();
                }

            }
        });


        View divider1 = rootView.findViewById(R.id.divider1);
        View divider2 = rootView.findViewById(R.id.divider2);
        View divider3 = rootView.findViewById(R.id.divider3);
        View divider4 = rootView.findViewById(R.id.divider4);
        View divider5 = rootView.findViewById(R.id.divider5);
        View divider6 = rootView.findViewById(R.id.divider6);


        try {
            // Every getJSONObject and getString call throws JSONException on a missing key, and
            // the whole styling block sits in one try, so the first missing key skips all styling
            // after it.
            JSONObject themeJson = ContextSessionData.getInstance().jsonThemeFile.getJSONObject("fragment").getJSONObject("bubble_fragment");
            String themePath = ContextSessionData.getInstance().theme_path;

            fl_toolbar.setBackgroundColor(Color.parseColor(themeJson.getString("fl_toolbar_background")));
            tv_title.setTextColor(Color.parseColor(themeJson.getString("tv_title_text_color")));
            fl_content_container.setBackgroundColor(Color.parseColor(themeJson.getString("background_color")));
            Glide.with(getContext()).load("file:///android_asset/" + themePath + themeJson.getString("imv_back_icon")).into(imv_back);

            tv_camera.setTextColor(Color.parseColor(themeJson.getString("item_text_color")));
            tv_blur_radius.setTextColor(Color.parseColor(themeJson.getString("item_text_color")));
            tv_photo_library.setTextColor(Color.parseColor(themeJson.getString("item_text_color")));
            tv_background_enable.setTextColor(Color.parseColor(themeJson.getString("item_text_color")));

            ll_camera.setBackgroundColor(Color.parseColor(themeJson.getString("item_background_color")));
            ll_blur_radius.setBackgroundColor(Color.parseColor(themeJson.getString("item_background_color")));
            ll_photo_library.setBackgroundColor(Color.parseColor(themeJson.getString("item_background_color")));
            ll_background_enable.setBackgroundColor(Color.parseColor(themeJson.getString("item_background_color")));

            fl_content_container.setBackgroundColor(Color.parseColor(themeJson.getString("background_color")));

            divider1.setBackgroundColor(Color.parseColor(themeJson.getString("divider_background_color")));
            divider2.setBackgroundColor(Color.parseColor(themeJson.getString("divider_background_color")));
            divider3.setBackgroundColor(Color.parseColor(themeJson.getString("divider_background_color")));
            divider4.setBackgroundColor(Color.parseColor(themeJson.getString("divider_background_color")));
            divider5.setBackgroundColor(Color.parseColor(themeJson.getString("divider_background_color")));
            divider6.setBackgroundColor(Color.parseColor(themeJson.getString("divider_background_color")));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // Either throws NoPermissionException at once, or later delivers the images through
            // loadComplete, which swaps the list contents in place and then notifies the adapter.
            ReadGalleryUltil.readImageFromGallery(getContext(), new ReadGalleryUltil.ReadGalleryIntoSingleArrayComplete() {
                @Override
                public void loadComplete(ArrayList<SingleItemGallery> arrUri) {
                    BackgroundFragment.this.arrUri.clear();
                    BackgroundFragment.this.arrUri.addAll(arrUri);
                    BackgroundFragment.this.galleryAdapter.notifyDataSetChanged();
                }
            });
        } catch (ReadGalleryUltil.NoPermissionException e) {
            e.printStackTrace();
            // The fragment is passed so that the permission answer comes back to
            // onRequestPermissionsResult below, which repeats the gallery load.
            ReadGalleryUltil.askReadPermission(this);
        }

        updateUI();
    }

    @Override
    public void updateUI() {
        // Called at start-up and after each toggle, so the switch icon always mirrors the session
        // flag.
        imv_background_enable.setImageResource(ContextSessionData.getInstance().customBackgroundOn ? R.drawable.switch_on : R.drawable.switch_off);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_background_enable:
                // Flips and saves the flag but does not restart; the restart is left to the back
                // button, which compares the flag with initCustomBackgroundOn.
                ContextSessionData.getInstance().customBackgroundOn = !ContextSessionData.getInstance().customBackgroundOn;
                ContextSessionData.getInstance().overwritePrefData();
                updateUI();
                break;
            case R.id.ll_camera:
                Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Photos go in a "message_sound" folder under external storage, created if absent.
                // The file name is "Message" plus the current milliseconds plus ".jpg", so each
                // capture gets a new file.
                String path = Environment.getExternalStorageDirectory().toString() + "/message_sound";
                File file = new File(path);
                if (!file.exists()) {
                    file.mkdirs();
                }
                File photo = new File(path, "Message" + System.currentTimeMillis() + ".jpg");
                intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
                // Stored before startActivityForResult so the value is in place when the result
                // arrives, and so onSaveInstanceState can keep it if the activity is recreated
                // meanwhile.
                pendingCameraUri = Uri.fromFile(photo);
                startActivityForResult(intentCamera, TAKE_PICTURE);
                break;
            case R.id.ll_photo_library:
                // ACTION_OPEN_DOCUMENT with the openable category and an image MIME type offers
                // only images that can be opened as streams; the chooser wraps it under the title
                // "Select image".
                Intent intentGallery = new Intent();
                intentGallery.setType("image/*");
                intentGallery.addCategory(Intent.CATEGORY_OPENABLE);
                intentGallery.setAction(Intent.ACTION_OPEN_DOCUMENT);
                startActivityForResult(Intent.createChooser(intentGallery, "Select image"), SELECT_IMAGE);
                break;
            case R.id.ll_blur_radius:
                // A null listener means "Close" in the blur dialog only dismisses it, with no
                // restart.
                openBlurRadiusChooser(null);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Reacts only to the gallery read request. After a denial nothing is reloaded and the grid
        // stays empty.
        if (requestCode == ReadGalleryUltil.PERMISSION_REQUEST_CODE) {
            if (ReadGalleryUltil.hasReadPermission(getContext())) {
                try {
                    ReadGalleryUltil.readImageFromGallery(getContext(), new ReadGalleryUltil.ReadGalleryIntoSingleArrayComplete() {
                        @Override
                        public void loadComplete(ArrayList<SingleItemGallery> arrUri) {
                            BackgroundFragment.this.arrUri.clear();
                            BackgroundFragment.this.arrUri.addAll(arrUri);
                            BackgroundFragment.this.galleryAdapter.notifyDataSetChanged();
                        }
                    });
                } catch (ReadGalleryUltil.NoPermissionException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored, so the background is left as it was. A picker
        // result also needs non-null data before its URI is used.
        if(resultCode == Activity.RESULT_OK){
            if (requestCode == TAKE_PICTURE) {

                // Uses the URI saved when the camera was launched, since the capture intent
                // returns no data URI for a file written to EXTRA_OUTPUT.
                changeChatBackground(pendingCameraUri.toString());
            } else if (requestCode == SELECT_IMAGE && data!=null) {
                // A document picked through OPEN_DOCUMENT stays readable after a restart only
                // with its read grant made persistable.
                if ((data.getFlags() & Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) != 0) {
                    getContext().getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                changeChatBackground(data.getData().toString());
            }
        }
    }

    private void changeChatBackground(String backgroundUri) {
        // "Later" leaves the session untouched. "Change Background" stores the URI and turns the
        // custom background on before the blur dialog opens, so the new image is kept whichever
        // blur button is pressed next.
        new AlertDialog.Builder(getActivity())
                .setTitle("Change background")
                .setMessage("Do you want to change chat background?")
                .setPositiveButton("Change Background", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ContextSessionData.getInstance().customBackgroundOn = true;
                        ContextSessionData.getInstance().backgroundImageUri = backgroundUri;
                        ContextSessionData.getInstance().overwritePrefData();
                        // This listener makes "Close" restart MainActivity too, because the image
                        // has already been saved; "Set Blur Radius" restarts through its own
                        // handler.
                        openBlurRadiusChooser(new OnDialogCloseListener() {
                            @Override
                            public void onDialogClose() {
                                Intent mIntent = new Intent(getActivity(), MainActivity.class);
                                mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(mIntent);
                                getActivity().finish();
                            }
                        });
                    }
                })
                .setNegativeButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).create().show();
    }

    /**
     * Shared by the blur-radius row and changeChatBackground; onDialogCloseListener may be null
     * and is called only from the Close button.
     */
    private void openBlurRadiusChooser(final OnDialogCloseListener onDialogCloseListener) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        View v = LayoutInflater.from(getContext()).inflate(R.layout.item_dialog_blur_chooser_layout, null);
        builder.setView(v);
        builder.setTitle("Pick Blur Radius");
        SeekBar sbBlurRadius = v.findViewById(R.id.sbBetVal);
        final TextView tvBlurRadius = v.findViewById(R.id.tvBetVal);
        // Progress runs 0 to 24, so the radius offered runs 1 to 25; for example, a stored radius
        // of 10 puts the bar at progress 9.
        sbBlurRadius.setMax(24);
        // seek bar progress is the blur radius minus one
        blurRadius = ContextSessionData.getInstance().blurRadius;
        tvBlurRadius.setText("Blur Radius : " + blurRadius);
        sbBlurRadius.setProgress(ContextSessionData.getInstance().blurRadius - 1);
        sbBlurRadius.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Example: dragging the bar to progress 0 shows and holds radius 1, and progress
                // 24 gives 25.
                blurRadius = progress + 1;
                tvBlurRadius.setText("Blur Radius : " + blurRadius);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        builder.setPositiveButton("Set Blur Radius", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The flag is forced on here as well, so setting a radius from the blur row also
                // enables the custom background even if it was off.
                ContextSessionData.getInstance().customBackgroundOn = true;
                ContextSessionData.getInstance().blurRadius = blurRadius;
                ContextSessionData.getInstance().overwritePrefData();

                Intent mIntent = new Intent(getActivity(), MainActivity.class);
                mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mIntent);
                getActivity().finish();
            }

        });
        builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Closing keeps the stored blur radius; only the local working value was changed.
                dialog.dismiss();
                if (onDialogCloseListener != null) {
                    onDialogCloseListener.onDialogClose();
                }
            }

        });
        android.app.AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Reads arrUri directly and shares one click listener among all items, working out which item
     * was clicked at click time.
     */
    private class GalleryAdapter extends RecyclerView.Adapter<GalleryVH> implements View.OnClickListener {

        @Override
        public GalleryVH onCreateViewHolder(ViewGroup parent, int viewType) {
            return new GalleryVH(LayoutInflater.from(getContext()).inflate(R.layout.item_background_fragment_gallery_layout, parent, false));
        }

        @Override
        public void onBindViewHolder(GalleryVH holder, int position) {
            // The listener captures no position, so a recycled view still maps to the right entry
            // when clicked.
            holder.itemView.setOnClickListener(this);
            Glide.with(getContext()).load(arrUri.get(position).imageUri).placeholder(-1).centerCrop().into(holder.imv_gallery);
        }

        @Override
        public int getItemCount() {
            return arrUri.size();
        }

        @Override
        public void onClick(View view) {
            // The position is looked up from the clicked view in the grid, and the URI at that
            // index goes through the same confirmation flow as camera and picker images.
            int position = rv_gallery.getChildAdapterPosition(view);
            changeChatBackground(arrUri.get(position).imageUri);
        }
    }

    /**
     * Makes each thumbnail a square one third of the grid's width, matching the three spans; for
     * example, a 1080-pixel-wide grid gives 360 by 360 images. The cast requires the image's
     * parent in the item layout to be a LinearLayout.
     */
    private class GalleryVH extends RecyclerView.ViewHolder {
        ImageView imv_gallery;

        public GalleryVH(View itemView) {
            super(itemView);
            imv_gallery = itemView.findViewById(R.id.imv_gallery);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imv_gallery.getLayoutParams();
            params.width = rv_gallery.getWidth() / 3;
            params.height = rv_gallery.getWidth() / 3;
            imv_gallery.setLayoutParams(params);
        }
    }

    /**
     * Callback run after the blur dialog's Close button dismisses it; changeChatBackground uses it
     * to restart MainActivity.
     */
    public interface OnDialogCloseListener {
        void onDialogClose();
    }

}
