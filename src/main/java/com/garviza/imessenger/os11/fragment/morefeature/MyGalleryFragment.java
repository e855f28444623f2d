/*
 * Shows a horizontal strip of device images next to a header with camera and document-picker
 * buttons, and reports any chosen image to the host through onSelectedListener. The image list
 * comes from ReadGalleryUltil; if reading throws NoPermissionException, the fragment asks for read
 * permission and reloads in onRequestPermissionsResult once it is granted. Null list entries
 * render as the header and other entries as a cell holding a top image and an optional bottom
 * image. Tapping a thumbnail reports its file at once, while the camera and picker paths report
 * through onActivityResult. The camera's target Uri is kept in a field and saved in the instance
 * state between launch and result.
 */
package com.garviza.imessenger.os11.fragment.morefeature;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.garviza.imessenger.os11.R;
import com.garviza.imessenger.os11.entity.ItemGridViewGallery;
import com.garviza.imessenger.os11.fragment.base.BaseFragment;
import com.garviza.imessenger.os11.ultility.ReadGalleryUltil;
import com.garviza.imessenger.os11.ultility.Ultility;

import java.io.File;
import java.util.ArrayList;

public class MyGalleryFragment extends BaseFragment {
    /**
     * Request codes that onActivityResult uses to tell a picker result from a camera result.
     */
    public final int SELECT_IMAGE = 430;
    public final int TAKE_PICTURE = 102;
    private RecyclerView rv_gallery;
    /**
     * Backing list for the adapter; a null entry is the header, so the position is the index here.
     * Every load replaces its contents in place, so the adapter keeps reading the same list
     * object.
     */
    private ArrayList<ItemGridViewGallery> arrUri;
    /**
     * File the camera writes to, set just before launching the capture. The TAKE_PICTURE result
     * reports this value, not anything from the returned intent.
     */
    private Uri pendingCameraUri;
    /**
     * Set by the host; while it is null, every selection is silently dropped. Every call made here
     * passes send = true.
     */
    public OnSelectedListener onSelectedListener;
    GalleryAdapter galleryAdapter;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        arrUri = new ArrayList<>();
        // The camera's target outlives a recreation of the host while the camera app runs.
        if (savedInstanceState != null) {
            pendingCameraUri = savedInstanceState.getParcelable("pendingCameraUri");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("pendingCameraUri", pendingCameraUri);
    }

    public static MyGalleryFragment newInstance() {
        MyGalleryFragment fragment = new MyGalleryFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_gallery, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rv_gallery = view.findViewById(R.id.rv_gallery);
        rv_gallery.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        galleryAdapter = new GalleryAdapter();
        rv_gallery.setAdapter(galleryAdapter);
        try {
            ReadGalleryUltil.readImageFromGallery(getContext(), new ReadGalleryUltil.ReadGalleryComplete() {
                @Override
                public void loadComplete(ArrayList<ItemGridViewGallery> arrUri) {
                    // The callback parameter shadows the field, so the field is qualified; the
                    // list is cleared and refilled, not reassigned, because the adapter reads this
                    // field.
                    MyGalleryFragment.this.arrUri.clear();
                    MyGalleryFragment.this.arrUri.addAll(arrUri);
                    galleryAdapter.notifyDataSetChanged();
                }
            });
        } catch (ReadGalleryUltil.NoPermissionException e) {
            e.printStackTrace();
            // The outcome of the permission request arrives in onRequestPermissionsResult, which
            // retries the load.
            ReadGalleryUltil.askReadPermission(MyGalleryFragment.this);
        }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Reloads only for this request code and only if read permission is now granted; after a
        // denial the list stays empty.
        if (requestCode == ReadGalleryUltil.PERMISSION_REQUEST_CODE && ReadGalleryUltil.hasReadPermission(getContext())) {
            try {
                ReadGalleryUltil.readImageFromGallery(getContext(), new ReadGalleryUltil.ReadGalleryComplete() {
                    @Override
                    public void loadComplete(ArrayList<ItemGridViewGallery> arrUri) {
                        MyGalleryFragment.this.arrUri.clear();
                        MyGalleryFragment.this.arrUri.addAll(arrUri);
                        galleryAdapter.notifyDataSetChanged();
                    }
                });
            } catch (ReadGalleryUltil.NoPermissionException e) {
                // This failure is only logged and does not prompt again, so a repeated denial
                // cannot loop.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void updateUI() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Ultility.log("result ???");
        Ultility.log("resultCode = " + resultCode);
        // Canceled or failed results are ignored entirely.
        if (resultCode == Activity.RESULT_OK) {
            Ultility.log("ok ...");
            if (requestCode == TAKE_PICTURE) {
                Ultility.log("take picture");
                if (onSelectedListener != null) {
                    // The image was written to the path recorded in onClick, which onCreate may
                    // have restored after the host was recreated.
                    onSelectedListener.onSelected(pendingCameraUri, true);
                }
            } else if (requestCode == SELECT_IMAGE) {
                Ultility.log("select image");
                if (data != null) {
                    if (onSelectedListener != null) {
                        // For the document picker, the chosen document's Uri is the intent's data.
                        onSelectedListener.onSelected(data.getData(), true);
                    }
                }
            }
        }
    }

    /**
     * Also acts as the click listener for every clickable row view. Each view is tagged with its
     * holder, so a click can find its current adapter position.
     */
    public class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

        @Override
        public int getItemViewType(int position) {
            // Null entries map to type 0 (header) and others to type 1 (image pair); for example,
            // [null, A, B] gives 0, 1, 1.
            return (arrUri.get(position) == null ? 0 : 1);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View rowRecycleView;
            RecyclerView.ViewHolder holder;
            if (viewType == 1) {
                rowRecycleView = inflater.inflate(R.layout.item_girdview_gallery, parent, false);
                holder = new RecycleViewHolder(rowRecycleView);
            } else {
                rowRecycleView = inflater.inflate(R.layout.header_girdview, parent, false);
                holder = new MyGalleryFragment.RecycleViewHeader(rowRecycleView);
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof RecycleViewHolder) {
                RecycleViewHolder viewHolder = ((RecycleViewHolder) holder);

                Glide.with(getContext())
                        .load(arrUri.get(position).uriTop)
                        .placeholder(-1)
                        .centerCrop()
                        .into(viewHolder.getImTop());

                // The holder is stored as the tag so onClick can read getAdapterPosition() when
                // the click happens, not the position at bind time.
                viewHolder.ll_item_gallery_top.setTag(viewHolder);
                viewHolder.ll_item_gallery_bottom.setTag(viewHolder);
                viewHolder.ll_item_gallery_top.setOnClickListener(this);
                viewHolder.ll_item_gallery_bottom.setOnClickListener(this);


                // A recycled holder may have been hidden for an earlier row, so visibility is set
                // explicitly in both branches.
                if (arrUri.get(position).uriBottom != null) {
                    viewHolder.getImBottom().setVisibility(View.VISIBLE);
                    Glide.with(getContext())
                            .load(arrUri.get(position).uriBottom)
                            .placeholder(-1)
                            .centerCrop()
                            .into(viewHolder.getImBottom());

                } else {
                    viewHolder.getImBottom().setVisibility(View.GONE);
                }
            } else if (holder instanceof RecycleViewHeader) {
                MyGalleryFragment.RecycleViewHeader viewHeader = (MyGalleryFragment.RecycleViewHeader) holder;
                viewHeader.rlCamera.setTag(viewHeader);
                viewHeader.rlGallery.setTag(viewHeader);

                viewHeader.rlCamera.setOnClickListener(this);
                viewHeader.rlGallery.setOnClickListener(this);
            }
        }

        @Override
        public int getItemCount() {
            return arrUri.size();
        }

        @Override
        public void onClick(View view) {
            // The position may be -1 (NO_POSITION) if the row is being removed; it is used only by
            // the thumbnail cases.
            RecyclerView.ViewHolder viewHolder = (RecyclerView.ViewHolder) view.getTag();
            int position = viewHolder.getAdapterPosition();
            Ultility.log("position = " + position);
            switch (view.getId()) {
                case R.id.rl_header_camera: {
                    //open camera
                    Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    // The target directory sits under the external storage root and is created on
                    // first use.
                    String path = Environment.getExternalStorageDirectory().toString() + "/message_sound"; // Directory name
                    File file = new File(path);
                    if (!file.exists()) {
                        file.mkdirs();
                    }

                    // Naming by the current millisecond gives each capture its own file.
                    File photo = new File(path, "Message" + System.currentTimeMillis() + ".jpg");
                    intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
                    // Recorded before launching so onActivityResult, or a recreated instance via
                    // onSaveInstanceState, can report the file.
                    pendingCameraUri = Uri.fromFile(photo);
                    startActivityForResult(intentCamera, TAKE_PICTURE);
                    break;
                }
                case R.id.rl_header_gallery: {
                    // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE limits the picker to image
                    // documents that can be opened as streams; a chooser wraps it.
                    Intent intentGallery = new Intent();
                    intentGallery.setType("image/*");
                    intentGallery.addCategory(Intent.CATEGORY_OPENABLE);
                    intentGallery.setAction(Intent.ACTION_OPEN_DOCUMENT);
                    startActivityForResult(Intent.createChooser(intentGallery, "Select image"), SELECT_IMAGE);
                    break;
                }

                case R.id.ll_item_gallery_top:
                    if (onSelectedListener != null)
                        onSelectedListener.onSelected(Uri.fromFile(new File(arrUri.get(position).uriTop)), true);
                    break;

                case R.id.ll_item_gallery_bottom:
                    if (onSelectedListener != null)
                        onSelectedListener.onSelected(Uri.fromFile(new File(arrUri.get(position).uriBottom)), true);
                    break;
            }
        }
    }

    /**
     * Holder for an image-pair cell; the two LinearLayouts are the click targets and the
     * ImageViews show the thumbnails.
     */
    class RecycleViewHolder extends RecyclerView.ViewHolder {
        private ImageView imTop, imBottom;
        private LinearLayout ll_item_gallery_top, ll_item_gallery_bottom;

        RecycleViewHolder(View itemView) {
            super(itemView);
            imTop = itemView.findViewById(R.id.im_item_gallery_top);
            imBottom = itemView.findViewById(R.id.im_item_gallery_bottom);
            ll_item_gallery_top = itemView.findViewById(R.id.ll_item_gallery_top);
            ll_item_gallery_bottom = itemView.findViewById(R.id.ll_item_gallery_bottom);
        }

        ImageView getImTop() {
            return imTop;
        }

        ImageView getImBottom() {
            return imBottom;
        }
    }

    /**
     * Holder for the header row; its camera and gallery layouts are the click targets handled in
     * GalleryAdapter.onClick.
     */
    class RecycleViewHeader extends RecyclerView.ViewHolder {
        RelativeLayout rlCamera, rlGallery;

        RecycleViewHeader(View itemView) {
            super(itemView);
            rlCamera = itemView.findViewById(R.id.rl_header_camera);
            rlGallery = itemView.findViewById(R.id.rl_header_gallery);
        }
    }

    public interface OnSelectedListener {
        void onSelected(Uri uri, boolean send);
    }
}
