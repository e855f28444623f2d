/*
 * Shows one SMS conversation as a reversed message list, with an input bar for writing, sending
 * and resending messages and for attaching a gallery image or a handwritten drawing. onViewCreated
 * finds the conversation at the argument index in the host activity's list, loads its messages,
 * restores the draft and applies the theme's icons and colors. A text send goes out through one
 * shared Transaction, once per recipient, and a placeholder with id -1 is put at index 0. A later
 * send-status event over EventBus swaps that placeholder for the stored row, matched by body and a
 * date within one second, and incoming-message events add only ids not yet in the list. Three
 * pieces of state drive the extra controls: isShowMoreFeature sets the camera button's width,
 * isMoreFeatureModeEnable sets the panel's height, and moreFeatureSelectedItem says which child
 * fragment fills the panel.
 */
package com.garviza.imessenger.os11.fragment;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.github.florent37.viewanimator.AnimationListener;
import com.github.florent37.viewanimator.ViewAnimator;
import com.garviza.imessenger.os11.ContextSessionData;
import com.garviza.imessenger.os11.R;
import com.garviza.imessenger.os11.activity.MainActivity;
import com.garviza.imessenger.os11.custom.handwriting.MyHandWritingCanvas;
import com.garviza.imessenger.os11.custom.handwriting.PointPaint;
import com.garviza.imessenger.os11.custom.message_item.PreviewLinkView;
import com.garviza.imessenger.os11.entity.ItemMessageEntity;
import com.garviza.imessenger.os11.fragment.base.BaseFragment;
import com.garviza.imessenger.os11.fragment.morefeature.MyGalleryFragment;
import com.garviza.imessenger.os11.fragment.morefeature.MyHandWritingFragment;
import com.garviza.imessenger.os11.receiver.SmsSendStatusReceiver;
import com.garviza.imessenger.os11.receiver.delivery.IncomingSmsReceiver;
import com.garviza.imessenger.os11.smsUltils.SMSUltils;
import com.garviza.imessenger.os11.ultility.Ultility;
import com.joooonho.SelectableRoundedImageView;
import com.klinker.android.send_message.Message;
import com.klinker.android.send_message.Settings;
import com.klinker.android.send_message.Transaction;
import com.klinker.android.send_message.Utils;
import com.luseen.autolinklibrary.AutoLinkMode;
import com.luseen.autolinklibrary.AutoLinkOnClickListener;
import com.luseen.autolinklibrary.AutoLinkTextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.wasabeef.blurry.Blurry;

import me.everything.android.ui.overscroll.IOverScrollDecor;
import me.everything.android.ui.overscroll.IOverScrollState;
import me.everything.android.ui.overscroll.IOverScrollStateListener;
import me.everything.android.ui.overscroll.VerticalOverScrollBounceEffectDecorator;
import me.everything.android.ui.overscroll.adapters.RecyclerViewOverScrollDecorAdapter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the gallery and handwriting listener interfaces, so the child fragment placed in
 * more_feature_view calls back here with a chosen image URI or a drawing's strokes.
 */
public class MessageDetailFragment extends BaseFragment implements MyGalleryFragment.OnSelectedListener, MyHandWritingFragment.SendHandWritingListener {

    /**
     * Request code passed to askForDefaultSmsApp when sending or resending is tried while this app
     * is not the default SMS app.
     */
    public static final int REQUEST_DEFAULT_SMS_PERMISSION = 65478;

    private RecyclerView rv_message_detail;
    private MessageAdapter adapter;
    /**
     * Backing list for the adapter, with index 0 as the newest message; the reverse layout draws
     * index 0 at the bottom of the screen.
     */
    private ArrayList<ItemMessageEntity> contentMessageData;

    private LinearLayoutManager layoutManager;

    private LinearLayout ll_message_input_bottom_view;
    private EditText edt_message_input;
    private ImageView imv_more_and_draw;
    private ImageView imv_send_btn, imv_camera, imv_overlay;
    /**
     * The camera button's laid-out width, read once after the first layout and before the button
     * is collapsed to zero; showMoreFeature animates back to it.
     */
    private int imv_camera_width;

    private ViewAnimator moreFeatureAnimator;
    /**
     * True while the camera button is expanded and the more button shows the draw icon;
     * hideMoreFeature and showMoreFeature each act only when it holds the opposite value.
     */
    private boolean isShowMoreFeature = false;
    private String imv_camera_icon_path, imv_camera_selected_icon_path;
    private String imv_more_icon_path, imv_draw_icon_path, imv_draw_selected_icon_path;
    private String imv_send_btn_brown_icon_path, imv_send_btn_green_icon_path;
    /**
     * The child fragment that currently fills more_feature_view; updateMoreFeature compares
     * against it so that picking the same item twice does not replace the fragment again.
     */
    private NewSMSFragment.MORE_FEATURE_SELECTED_ITEM moreFeatureSelectedItem;

    private static final Pattern urlPattern = Pattern.compile(
            "(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)"
                    + "(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*"
                    + "[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)",
            Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);

    /**
     * Stores only the index into MainActivity's conversation list. onViewCreated reads it back, so
     * that index must still be valid when the view is built.
     */
    public static MessageDetailFragment newInstance(int position) {
        MessageDetailFragment fragment = new MessageDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every later view lookup in onViewCreated goes through rootView, so it must be set here
        // before returning.
        rootView = inflater.inflate(R.layout.fragment_message_detail, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A fresh list per view creation, so a rebuilt view reloads from an empty list instead of
        // appending duplicates.
        contentMessageData = new ArrayList<>();
        moreFeatureSelectedItem = NewSMSFragment.MORE_FEATURE_SELECTED_ITEM.NONE;

        imv_overlay = rootView.findViewById(R.id.imv_overlay);
        rv_message_detail = rootView.findViewById(R.id.rv_message_detail);
        ll_message_input_bottom_view = rootView.findViewById(R.id.ll_message_input_bottom_view);
        layoutManager = new LinearLayoutManager(getContext());
        // Reverse layout puts adapter position 0 next to the input bar. That way
        // notifyItemInserted(0) and smoothScrollToPosition(0) both refer to the newest message.
        layoutManager.setReverseLayout(true);
        rv_message_detail.setLayoutManager(layoutManager);
        // Wraps the list for the bounce effect; initEvent attaches a state listener to it that
        // hides the keyboard when an over-scroll drag starts.
        overScrollBounceEffectDecorator = new VerticalOverScrollBounceEffectDecorator(new RecyclerViewOverScrollDecorAdapter(rv_message_detail));
        adapter = new MessageAdapter();
        rv_message_detail.setAdapter(adapter);

        ll_plugin_container = rootView.findViewById(R.id.ll_plugin_container);
        imv_camera = rootView.findViewById(R.id.imv_camera);
        imv_more_and_draw = rootView.findViewById(R.id.imv_more_and_draw);
        edt_message_input = rootView.findViewById(R.id.edt_message_input);
        imv_send_btn = rootView.findViewById(R.id.imv_send_btn);

        // The cast needs the host to be MainActivity. The thread id, numbers and recipient ids are
        // copied once here and used by every send, resend and draft save.
        position = getArguments().getInt("position");
        threadID = ((MainActivity) getActivity()).arrConversation.get(position).threadId;
        numbers = ((MainActivity) getActivity()).arrConversation.get(position).numbers;
        recipient_ids = ((MainActivity) getActivity()).arrConversation.get(position).recipient_ids;
        try {
            // The initial read passes false for the flag, while incoming events pass true. Items
            // are appended in the order they are delivered, each with its own insert notification,
            // and each unread one (read == 0) is marked read as it is added. Exceptions inside the
            // callback are swallowed, and a missing permission only logs, which leaves the list
            // empty.
            SMSUltils.readMessageContent(getContext(), threadID, false, new SMSUltils.OnReadContentMessageCallback() {
                @Override
                public void onReadContentMessageComplete(ArrayList<ItemMessageEntity> data) {
                    try {
                        for (int i = 0; i < data.size(); i++) {
                            contentMessageData.add(data.get(i));
                            adapter.notifyItemInserted(contentMessageData.size() - 1);
                            if (data.get(i).read == 0)
                                SMSUltils.markMessageRead(getContext(), data.get(i).id);
                        }

                    } catch (Exception ex) {
                    }
                }
            });
        } catch (SMSUltils.NoPermissionException e) {
            e.printStackTrace();
        }

        more_feature_view = rootView.findViewById(R.id.more_feature_view);
        ll_bottom_view_container = rootView.findViewById(R.id.ll_bottom_view_container);
        rlMmsImage = rootView.findViewById(R.id.rl_mms_image);
        imvMMS = rootView.findViewById(R.id.imTabTextMms);
        imvCloseImMms = rootView.findViewById(R.id.imTabTextClose);
        rlMmsPaint = rootView.findViewById(R.id.rl_mms_paint);
        handWritingCanvas = rootView.findViewById(R.id.view_mms_paint);
        handWritingCanvas.setTouchActive(false);
        imvCloseCanvas = rootView.findViewById(R.id.imTabTextClosePaint);
        isShowMoreFeature = false;

        // Runs after the first layout, when widths and heights are known. It saves the camera
        // width and collapses the button to zero, then saves the panel height.
        // isMoreFeatureModeEnable is forced true first because hideMoreFeatureBottomView does
        // nothing when it is false; with quick set, the panel closes with zero duration.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                imv_camera_width = imv_camera.getWidth();
                LinearLayout.LayoutParams imvCameraParam = (LinearLayout.LayoutParams) imv_camera.getLayoutParams();
                imvCameraParam.width = 0;
                imv_camera.setLayoutParams(imvCameraParam);

                moreFeatureViewHeight = more_feature_view.getHeight();
                isMoreFeatureModeEnable = true;
                hideMoreFeatureBottomView(true);
            }
        });

        // Creates the Transaction that performSendSMS and resendSMS share, then wires every
        // listener.
        initSMS();
        initEvent();

        // Restores the draft stored for this thread; saveDraft and a successful send write it
        // back.
        String currentDraft = SMSUltils.getDraft(getContext(), threadID);
        edt_message_input.setText("" + currentDraft);

        ll_content_container = rootView.findViewById(R.id.ll_content_container);

        try {
            JSONObject jsonObject = ContextSessionData.getInstance().jsonThemeFile.getJSONObject("fragment").getJSONObject("message_detail_fragment");
            String themePath = ContextSessionData.getInstance().theme_path;
            imv_more_icon_path = "file:///android_asset/" + themePath + jsonObject.getString("imv_more_icon");
            imv_camera_icon_path = "file:///android_asset/" + themePath + jsonObject.getString("imv_camera_icon");
            imv_camera_selected_icon_path = "file:///android_asset/" + themePath + jsonObject.getString("imv_camera_selected_icon");
            imv_draw_icon_path = "file:///android_asset/" + themePath + jsonObject.getString("imv_draw_icon");
            imv_draw_selected_icon_path = "file:///android_asset/" + themePath + jsonObject.getString("imv_draw_selected_icon");
            imv_send_btn_brown_icon_path = "file:///android_asset/" + themePath + jsonObject.getString("imv_send_brown_icon");
            imv_send_btn_green_icon_path = "file:///android_asset/" + themePath + jsonObject.getString("imv_send_btn_green_icon");
            ll_message_input_bottom_view.setBackgroundColor(Color.parseColor(jsonObject.getString("ll_message_input_bottom_view_bg_color")));
            Glide.with(getContext()).load(imv_more_icon_path).into(imv_more_and_draw);
            // The camera icon is loaded as a Bitmap into a SimpleTarget and set by hand once it is
            // ready, instead of being loaded straight into the view.
            Glide.with(getContext()).load(imv_camera_icon_path).asBitmap().into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    imv_camera.setImageBitmap(resource);
                }
            });
            Glide.with(getContext()).load(imv_send_btn_brown_icon_path).into(imv_send_btn);
            ll_content_container.setBackgroundColor(Color.parseColor(jsonObject.getString("background_color")));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // BLUR BACKGROUND
        if (!ContextSessionData.getInstance().backgroundImageUri.equals("") && ContextSessionData.getInstance().customBackgroundOn) {
            Glide.with(getContext()).load(ContextSessionData.getInstance().backgroundImageUri).asBitmap().into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    try {
                        // Scales to the screen height and keeps the aspect ratio. For example, a
                        // 1000×2000 image on a 1920 px tall screen gives width (1920/2000)×1000 =
                        // 960. The scaled copy is then blurred off the main thread into the
                        // overlay, using the session blur radius.
                        int newHeight = Ultility.getScreenHeight(getContext());
                        int newWidth = (int) (((float) newHeight / resource.getHeight()) * resource.getWidth());
                        Bitmap scaledBm = Bitmap.createScaledBitmap(resource, newWidth, newHeight, true);
                        Blurry.with(getContext()).radius(ContextSessionData.getInstance().blurRadius).async().from(scaledBm).into(imv_overlay);
                    } catch (Exception ex) {
                    }
                }
            });
        }
    }

    /**
     * Built once per view in initSMS and shared by every send and resend in this fragment.
     */
    private Transaction sendTransaction;
    private Settings sendSettings;

    /**
     * Call it inside on created
     */
    private void initSMS() {
        /**
         * Initialization sms
         */
        sendSettings = new Settings();
        sendTransaction = new Transaction(getContext(), sendSettings);
        // Sent-message results are broadcast with this explicit action.
        Intent intent = new Intent("com.i.message_sound.ip.sms_status");
        sendTransaction.setExplicitBroadcastForSentSms(intent);
    }

    /**
     * Copied from the conversation entry in onViewCreated. numbers is the list of recipients every
     * send walks, and recipient_ids goes with each draft save.
     */
    private long threadID;
    private int position;
    private String[] numbers;
    private long[] recipient_ids;
    private LinearLayout ll_plugin_container;
    private FrameLayout more_feature_view;
    private LinearLayout ll_bottom_view_container;

    private RelativeLayout rlMmsImage;
    private SelectableRoundedImageView imvMMS;
    /**
     * Gallery attachment. While it is non-null the send button shows green, and sending shows a
     * toast instead of sending.
     */
    private Uri currentUri;
    private boolean isImage;
    private ImageView imvCloseImMms;
    /**
     * The pending delayed scroll-to-newest, kept so the next touch on the input can cancel it
     * before posting a new one.
     */
    private Runnable rv_message_detailRunnable;

    private RelativeLayout rlMmsPaint;
    private MyHandWritingCanvas handWritingCanvas;
    private ImageView imvCloseCanvas;
    /**
     * Strokes of the attached drawing. Non-null counts as an attachment in updateUI and in
     * performSendSMS.
     */
    private ArrayList<PointPaint> arrPointPaint;

    /**
     * True while the more-feature panel is open at full height. Both panel methods check it so
     * they only animate on a real change.
     */
    private boolean isMoreFeatureModeEnable = false;
    private ViewAnimator currentMoreFeatureBottomViewAnimator;
    /**
     * The panel's laid-out height, measured once in the post runnable; showMoreFeatureBottomView
     * animates up to it.
     */
    private float moreFeatureViewHeight;

    private LinearLayout ll_content_container;
    private VerticalOverScrollBounceEffectDecorator overScrollBounceEffectDecorator;

    private void initEvent() {
        // The first tap only expands the camera button and swaps this icon to the draw icon. Later
        // taps open the panel if it is closed and load the handwriting fragment.
        imv_more_and_draw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isShowMoreFeature) {
                    if (!isMoreFeatureModeEnable) {
                        showMoreFeatureBottomView();
                    }
                    updateMoreFeature(NewSMSFragment.MORE_FEATURE_SELECTED_ITEM.HAND_WRITING);
                } else {
                    showMoreFeature();
                }
            }
        });

        // Opens the panel if it is closed and loads the gallery fragment.
        imv_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isMoreFeatureModeEnable) {
                    showMoreFeatureBottomView();
                }
                updateMoreFeature(NewSMSFragment.MORE_FEATURE_SELECTED_ITEM.CAMERA);
            }
        });

        // Any drag of the list hides the soft keyboard.
        rv_message_detail.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        Ultility.hideKeyboard(getContext(), edt_message_input);
                        break;
                }
            }
        });

        overScrollBounceEffectDecorator.setOverScrollStateListener(new IOverScrollStateListener() {
            @Override
            public void onOverScrollStateChange(IOverScrollDecor decor, int oldState, int newState) {
                // Reacts only when leaving idle into a drag at either end, so the keyboard is
                // hidden once per over-scroll gesture and not on the bounce back.
                if (oldState == IOverScrollState.STATE_IDLE) {
                    if (newState == IOverScrollState.STATE_DRAG_START_SIDE || newState == IOverScrollState.STATE_DRAG_END_SIDE) {
                        Ultility.hideKeyboard(getContext(), edt_message_input);
                        edt_message_input.clearFocus();
                    }
                }
            }
        });

        edt_message_input.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Each touch cancels the earlier pending scroll and posts a new one 500 ms later,
                // so quick repeated touches scroll only once. It also collapses the camera button.
                // Returning false lets the EditText still handle the touch for focus and cursor.
                if (rv_message_detailRunnable != null) {
                    rv_message_detail.removeCallbacks(rv_message_detailRunnable);
                }
                rv_message_detailRunnable = new Runnable() {
                    @Override
                    public void run() {
                        rv_message_detail.smoothScrollToPosition(0);
                        rv_message_detailRunnable = null;
                    }
                };
                rv_message_detail.postDelayed(rv_message_detailRunnable, 500);
                hideMoreFeature();
                return false;
            }
        });

        imv_send_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performSendSMS();
            }
        });

        // Gaining focus closes the panel with animation. showMoreFeatureBottomView clears focus
        // before opening, and losing focus does nothing here.
        edt_message_input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    hideMoreFeatureBottomView(false);
                }
            }
        });

        // Dropping the image clears currentUri, and updateUI then recomputes the send icon.
        imvCloseImMms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rlMmsImage.setVisibility(View.GONE);
                currentUri = null;
                updateUI();
            }
        });

        // Dropping the drawing nulls the strokes, so they no longer count as an attachment.
        imvCloseCanvas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rlMmsPaint.setVisibility(View.GONE);
                arrPointPaint = null;
                updateUI();
            }
        });

        // Every edit, including programmatic setText, refreshes the send icon.
        edt_message_input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateUI();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * The checks run in order: empty text does nothing, even when an image or drawing is attached;
     * no numbers shows a toast; not the default SMS app asks for that role; an attachment shows a
     * toast; otherwise the text is sent. Each number gets its own Message with no thread id, then
     * a local placeholder goes to index 0 until a send-status event replaces it.
     */
    private void performSendSMS() {
        if (!edt_message_input.getText().toString().equals("")) {
            if (numbers.length == 0) {
                Toast.makeText(getActivity(), "Can not find phone number ...", Toast.LENGTH_LONG).show();
            } else if (!SMSUltils.isDefaultSmsApp(getContext())) {
                SMSUltils.askForDefaultSmsApp(getActivity(), REQUEST_DEFAULT_SMS_PERMISSION);
            } else if (currentUri != null || arrPointPaint != null || edt_message_input.getText().toString().equals("")) {
                Toast.makeText(getActivity(), "Sending image will be available on next update ...", Toast.LENGTH_LONG).show();
            } else {
                String messageToSend = edt_message_input.getText().toString();
                // One separate message per recipient, not a single group message.
                for (int i = 0; i < numbers.length; i++) {
                    Message mMessage = new Message(messageToSend, numbers[i]);
                    sendTransaction.sendNewMessage(mMessage, Transaction.NO_THREAD_ID);
                }
                // With several recipients, one extra outbox row is written into the thread for the
                // whole recipient set, already marked read.
                // The date is stored as a string of milliseconds.
                if (numbers.length > 1) {
                    Calendar cal = Calendar.getInstance();
                    ContentValues values = new ContentValues();
                    values.put("body", messageToSend);
                    values.put("date", "" + cal.getTimeInMillis());
                    values.put("read", 1);
                    values.put("type", Telephony.Sms.MESSAGE_TYPE_OUTBOX);
                    // The HashSet drops duplicate numbers before the thread lookup.
                    HashSet<String> numbersSet = new HashSet<>();
                    for (int i = 0; i < numbers.length; i++) {
                        numbersSet.add(numbers[i]);
                    }
                    values.put("thread_id", Utils.getOrCreateThreadId(getContext(), numbersSet));
                    Uri contentUri = Uri.parse("content://sms");
                    getContext().getContentResolver().insert(contentUri, values);
                }
                ItemMessageEntity itemMessage = new ItemMessageEntity();
                // Id -1 marks the item as not yet confirmed. Its timestamp is taken here, so the
                // send-status handler can match it against the stored row's date within 1000 ms.
                itemMessage.id = -1;
                itemMessage.body = messageToSend;
                itemMessage.date = System.currentTimeMillis();
                itemMessage.threadId = threadID;
                itemMessage.type = ItemMessageEntity.SENT;
                itemMessage.typeMMS = ItemMessageEntity.SENT;
                contentMessageData.add(0, itemMessage);
                adapter.notifyItemInserted(0);
                rv_message_detail.smoothScrollToPosition(0);
                // Clearing the text fires the watcher, which turns the send icon back to brown;
                // the stored draft is then emptied as well.
                edt_message_input.setText("");
                SMSUltils.saveDraft(getContext(), "", threadID, recipient_ids);
            }
        }
    }

    /**
     * Resends the body of the item at position to every number of the thread, deletes that item's
     * stored row by its id, and replaces the item with a new placeholder at index 0. It also
     * clears whatever is typed in the input. Only an attached image blocks it; a drawing does not.
     */
    private void resendSMS(int position) {
        if (!SMSUltils.isDefaultSmsApp(getContext())) {
            SMSUltils.askForDefaultSmsApp(getActivity(), REQUEST_DEFAULT_SMS_PERMISSION);
        } else if (currentUri != null) {
            Toast.makeText(getActivity(), "Sending image will be available on next update ...", Toast.LENGTH_LONG).show();
        } else {
            String messageToSend = contentMessageData.get(position).body;
            for (int i = 0; i < numbers.length; i++) {
                Message mMessage = new Message(messageToSend, numbers[i]);
                sendTransaction.sendNewMessage(mMessage, Transaction.NO_THREAD_ID);
            }
            Uri contentUri = Uri.parse("content://sms/" + contentMessageData.get(position).id);
            int row = getContext().getContentResolver().delete(contentUri, null, null);
            Ultility.log(row + " row deleted ...");
            // Removal comes before the insert at 0 so the removed position is still the right one
            // when notifying.
            contentMessageData.remove(position);
            adapter.notifyItemRemoved(position);
            edt_message_input.setText("");
            ItemMessageEntity itemMessage = new ItemMessageEntity();
            itemMessage.id = -1;
            itemMessage.body = messageToSend;
            itemMessage.date = System.currentTimeMillis();
            itemMessage.threadId = threadID;
            itemMessage.type = ItemMessageEntity.SENT;
            itemMessage.typeMMS = ItemMessageEntity.SENT;
            contentMessageData.add(0, itemMessage);
            adapter.notifyItemInserted(0);
            rv_message_detail.smoothScrollToPosition(0);
            SMSUltils.saveDraft(getContext(), "", threadID, recipient_ids);
        }
    }

    /**
     * Cancels any running width animation so two animations don't fight over the button. It
     * animates from the current width, which may be partway through a collapse, up to the saved
     * width over 300 ms, and onStop clears the reference.
     */
    private void showMoreFeature() {
        if (!isShowMoreFeature) {
            if (moreFeatureAnimator != null) {
                moreFeatureAnimator.cancel();
                moreFeatureAnimator = null;
            }
            edt_message_input.clearFocus();
            isShowMoreFeature = true;
            Glide.with(getActivity()).load(imv_draw_icon_path).dontAnimate().into(imv_more_and_draw);
            moreFeatureAnimator = ViewAnimator
                    .animate(imv_camera)
                    .width(imv_camera.getWidth(), imv_camera_width)
                    .duration(300)
                    .onStop(new AnimationListener.Stop() {
                        @Override
                        public void onStop() {
                            moreFeatureAnimator = null;
                        }
                    })
                    .start();
        }
    }

    /**
     * Besides collapsing the camera button to zero width, this resets the panel selection to NONE,
     * which removes the child fragment's views.
     */
    private void hideMoreFeature() {
        if (isShowMoreFeature) {
            if (moreFeatureAnimator != null) {
                moreFeatureAnimator.cancel();
                moreFeatureAnimator = null;
            }
            updateMoreFeature(NewSMSFragment.MORE_FEATURE_SELECTED_ITEM.NONE);
            isShowMoreFeature = false;
            Glide.with(getActivity()).load(imv_more_icon_path).dontAnimate().into(imv_more_and_draw);
            moreFeatureAnimator = ViewAnimator
                    .animate(imv_camera)
                    .width(imv_camera.getWidth(), 0)
                    .duration(300)
                    .onStop(new AnimationListener.Stop() {
                        @Override
                        public void onStop() {
                            moreFeatureAnimator = null;
                        }
                    })
                    .start();
        }
    }

    /**
     * Writes the current input as this thread's draft; onViewCreated reads it back with getDraft.
     */
    public void saveDraft() {
        /*
        saves the message field as a draft
       */

        String draft = edt_message_input.getText().toString();
        SMSUltils.saveDraft(getContext(), draft, threadID, recipient_ids);
    }

    /**
     * Green when any of a drawing, an image or typed text is present, and brown only when all
     * three are empty.
     */
    @Override
    public void updateUI() {
        if (arrPointPaint == null && currentUri == null && edt_message_input.getText().toString().equals("")) {
            Glide.with(getActivity()).load(imv_send_btn_brown_icon_path).dontAnimate().into(imv_send_btn);
        } else {
            Glide.with(getActivity()).load(imv_send_btn_green_icon_path).dontAnimate().into(imv_send_btn);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered from onStart until onStop, so incoming and send-status events are handled
        // only while the fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(IncomingSmsReceiver.IncomingSmsMessageEvent event) {
        Ultility.log("onMessageEvent invoked ...");
        try {
            SMSUltils.readMessageContent(getContext(), threadID, true, new SMSUltils.OnReadContentMessageCallback() {
                @Override
                public void onReadContentMessageComplete(ArrayList<ItemMessageEntity> data) {
                    try {
                        int index;
                        // Only ids not already in the list are added. Each one goes in at index 0,
                        // and data is newest first, so it is walked from its end to leave the
                        // newest at the bottom, as the first load does.
                        for (int i = data.size() - 1; i >= 0; i--) {
                            // For example, with data [c, b, a] newest first and only a already
                            // shown, a is skipped, b goes to index 0, then c goes to index 0,
                            // which gives [c, b, a, …].
                            index = -1;
                            for (int j = 0; j < contentMessageData.size(); j++) {
                                if (data.get(i).id == contentMessageData.get(j).id) {
                                    index = j;
                                    break;
                                }
                            }
                            if (index < 0) {
                                contentMessageData.add(0, data.get(i));
                                adapter.notifyItemInserted(0);
                                rv_message_detail.smoothScrollToPosition(0);
                                if (data.get(i).read == 0)
                                    SMSUltils.markMessageRead(getContext(), data.get(i).id);
                            }
                        }

                    } catch (Exception ex) {
                    }
                }
            });
        } catch (SMSUltils.NoPermissionException e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SmsSendStatusReceiver.SmsResultMessageEvent event) {
        Ultility.log("SmsResultMessageEvent id = " + event.messageID);
        try {
            ItemMessageEntity itemMessage = SMSUltils.readAMessageContent(getContext(), event.messageID);
            Ultility.log("item body = " + itemMessage.body);
            for (int i = contentMessageData.size() - 1; i >= 0; i--) {
                if (contentMessageData.get(i).id == -1 && itemMessage.body.equals(contentMessageData.get(i).body) && Math.abs(itemMessage.date - contentMessageData.get(i).date) <= 1000) {
                    contentMessageData.set(i, itemMessage);
                    adapter.notifyItemChanged(i);
                }
            }
        } catch (SMSUltils.NoPermissionException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Always cancels a running panel animation first. Only when the panel is closed does it hide
     * the keyboard, clear input focus and grow the panel from its current height to the saved
     * height over 300 ms.
     */
    private void showMoreFeatureBottomView() {
        if (currentMoreFeatureBottomViewAnimator != null) {
            currentMoreFeatureBottomViewAnimator.cancel();
            currentMoreFeatureBottomViewAnimator = null;
        }
        if (!isMoreFeatureModeEnable) {
            isMoreFeatureModeEnable = true;
            Ultility.hideKeyboard(getContext(), edt_message_input);
            edt_message_input.clearFocus();
            currentMoreFeatureBottomViewAnimator = ViewAnimator.animate(more_feature_view)
                    .height(more_feature_view.getHeight(), moreFeatureViewHeight)
                    .duration(300)
                    .onStop(new AnimationListener.Stop() {
                        @Override
                        public void onStop() {
                            currentMoreFeatureBottomViewAnimator = null;
                        }
                    })
                    .start();
        }
    }

    /**
     * quick set to true gives a zero-length animation, which the initial collapse in onViewCreated
     * uses. A running animation is cancelled even when the panel is already closed.
     */
    private void hideMoreFeatureBottomView(boolean quick) {
        if (currentMoreFeatureBottomViewAnimator != null) {
            currentMoreFeatureBottomViewAnimator.cancel();
            currentMoreFeatureBottomViewAnimator = null;
        }
        if (isMoreFeatureModeEnable) {
            isMoreFeatureModeEnable = false;
            currentMoreFeatureBottomViewAnimator = ViewAnimator.animate(more_feature_view)
                    .height(more_feature_view.getHeight(), 0)
                    .duration(quick ? 0 : 300)
                    .onStop(new AnimationListener.Stop() {
                        @Override
                        public void onStop() {
                            currentMoreFeatureBottomViewAnimator = null;
                        }
                    })
                    .start();
        }
    }

    /**
     * Does nothing when the item is unchanged. HAND_WRITING and CAMERA replace the panel's content
     * through the activity's fragment manager, whose commit runs later, and set this fragment as
     * the child's listener. NONE just removes the panel's views. Each branch also sets both icons
     * so that only the chosen one shows its selected state.
     */
    private void updateMoreFeature(NewSMSFragment.MORE_FEATURE_SELECTED_ITEM more_feature_selected_item) {
        if (moreFeatureSelectedItem != more_feature_selected_item) {
            moreFeatureSelectedItem = more_feature_selected_item;
            switch (moreFeatureSelectedItem) {
                case HAND_WRITING:
                    MyHandWritingFragment handWritingFragment = MyHandWritingFragment.newInstance();
                    handWritingFragment.sendHandWritingListener = this;
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.more_feature_view, handWritingFragment).commit();
                    Glide.with(getActivity()).load(imv_draw_selected_icon_path).dontAnimate().into(imv_more_and_draw);
                    Glide.with(getActivity()).load(imv_camera_icon_path).dontAnimate().into(imv_camera);
                    break;
                case NONE:
                    more_feature_view.removeAllViews();
                    Glide.with(getActivity()).load(imv_draw_icon_path).dontAnimate().into(imv_more_and_draw);
                    Glide.with(getActivity()).load(imv_camera_icon_path).dontAnimate().into(imv_camera);
                    break;
                case CAMERA:
                    MyGalleryFragment galleryFragment = MyGalleryFragment.newInstance();
                    galleryFragment.onSelectedListener = this;
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.more_feature_view, galleryFragment).commit();
                    Glide.with(getActivity()).load(imv_draw_icon_path).dontAnimate().into(imv_more_and_draw);
                    Glide.with(getActivity()).load(imv_camera_selected_icon_path).dontAnimate().into(imv_camera);
                    break;
            }
        }
    }


    @Override
    public void onSelected(Uri uri, boolean isImage) {
        updateMultiMedia(uri, isImage);
    }

    @Override
    public void sentMedia(ArrayList<PointPaint> arrPointPaint, int id) {
        isImage = true;
        rlMmsPaint.setVisibility(View.VISIBLE);
        rlMmsImage.setVisibility(View.GONE);
        // A drawing and an image never show together. The drawing hides and drops the image, and
        // updateMultiMedia does the reverse.
        currentUri = null;
        this.arrPointPaint = arrPointPaint;
        imv_send_btn.setEnabled(false);
        handWritingCanvas.setArrPointPaint(arrPointPaint);
        handWritingCanvas.paintImage(id, new MyHandWritingCanvas.EndAnimationPaint() {
            @Override
            public void endPaint() {
                imv_send_btn.setEnabled(true);
            }
        });
        updateUI();
    }

    @Override
    public void sentImage(Uri uri) {
        updateMultiMedia(uri, true);
    }

    /**
     * A null uri leaves all attachment state as it is and only refreshes the send icon. A
     * non-image uri is stored and shown, but no preview is loaded into imvMMS.
     */
    private void updateMultiMedia(Uri uri, boolean isImage) {
        if (uri != null) {
            currentUri = uri;
            rlMmsImage.setVisibility(View.VISIBLE);
            rlMmsPaint.setVisibility(View.GONE);
            arrPointPaint = null;
            if (isImage)
                Glide.with(getContext()).load(uri).into(imvMMS);
            this.isImage = isImage;
        }
        updateUI();
    }

    /**
     * Binds each message bubble from contentMessageData. It also acts as the click listener for
     * the resend icons, finding the holder through the view tag.
     */
    private class MessageAdapter extends RecyclerView.Adapter implements View.OnClickListener {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MessageVH(LayoutInflater.from(getContext()).inflate(R.layout.item_message_detail_layout, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            try {
                MessageVH messageVH = (MessageVH) holder;

                // Sent bubbles sit at the end with 100 dp left and 20 dp right margins, received
                // ones mirror that, and both get 7 dp above and below.
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) messageVH.fl_message_container.getLayoutParams();
                int top = Ultility.dpToPx(getContext(), 7);
                int bottom = top;
                int left, right;
                if (contentMessageData.get(position).isMe()) {
                    params.gravity = Gravity.END;
                    left = Ultility.dpToPx(getContext(), 100);
                    right = Ultility.dpToPx(getContext(), 20);
                    Ultility.log("my type == " + contentMessageData.get(position).type);

                    messageVH.message_content.setTextColor(ContextSessionData.getInstance().bubble_right_text_color);
                    messageVH.message_content.setUrlModeColor(Color.parseColor("#007aff"));
                    messageVH.preview_link.setColor("#ffffff");

                    // Anything but sent or outbox counts as failed
                    if (contentMessageData.get(position).type != ItemMessageEntity.SENT && contentMessageData.get(position).type != ItemMessageEntity.OUTBOX) {
                        messageVH.imv_resend.setVisibility(View.VISIBLE);
                        // The tag holds the holder, so a click reads the current adapter position
                        // and not one captured at bind time.
                        messageVH.imv_resend.setTag(messageVH);
                        messageVH.imv_resend.setOnClickListener(this);
                        messageVH.ll_message_container.setBackgroundResource(R.drawable.message_detail_my_text_fail_background);
                    } else {
                        messageVH.ll_message_container.setBackgroundResource(R.drawable.message_detail_my_text_background);
                        // The background drawable must be a GradientDrawable for the theme's
                        // bubble color to be set on it.
                        GradientDrawable bgShape = (GradientDrawable) messageVH.ll_message_container.getBackground();
                        bgShape.setColor(ContextSessionData.getInstance().bubble_right_bg_color);
                        messageVH.imv_resend.setVisibility(View.GONE);
                    }
                } else {
                    messageVH.imv_resend.setVisibility(View.GONE);
                    params.gravity = Gravity.START;
                    left = Ultility.dpToPx(getContext(), 20);
                    right = Ultility.dpToPx(getContext(), 100);

                    messageVH.message_content.setTextColor(ContextSessionData.getInstance().bubble_left_text_color);
                    messageVH.message_content.setUrlModeColor(Color.parseColor("#007aff"));
                    messageVH.preview_link.setColor("#000000");

                    messageVH.ll_message_container.setBackgroundResource(R.drawable.message_detail_text_background);
                    GradientDrawable bgShape = (GradientDrawable) messageVH.ll_message_container.getBackground();
                    bgShape.setColor(ContextSessionData.getInstance().bubble_left_bg_color);
                }
                messageVH.message_content.setAutoLinkText("" + contentMessageData.get(position).body);
                params.setMargins(left, top, right, bottom);

                // Only the first URL in the body gets a preview. Visibility is set in both
                // branches because holders are reused for other messages.
                String matchString = "";
                Matcher matcher = urlPattern.matcher(contentMessageData.get(position).body);
                if (matcher.find()) {
                    int matchStart = matcher.start(1);
                    int matchEnd = matcher.end();
                    matchString = contentMessageData.get(position).body.substring(matchStart, matchEnd);
                }

                if (!matchString.equals("")) {
                    messageVH.preview_link.setVisibility(View.VISIBLE);
                    messageVH.preview_link.makePreview(matchString, new PreviewLinkView.OnPreviewLoadCompleteCallback() {
                        @Override
                        public void onPreviewCompleteListener() {
                            try {
                                // Invalidates the list once the preview has loaded.
                                rv_message_detail.invalidate();
                            } catch (Exception ex) {
                            }
                        }
                    });
                } else {
                    messageVH.preview_link.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
            }
        }

        @Override
        public int getItemCount() {
            return contentMessageData.size();
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.imv_resend:
                    RecyclerView.ViewHolder holder = (RecyclerView.ViewHolder) v.getTag();
                    int position = holder.getAdapterPosition();
                    resendSMS(position);
                    break;
            }
        }
    }

    /**
     * Holds one bubble's views. Its message text shows URLs as underlined links.
     */
    private class MessageVH extends RecyclerView.ViewHolder {

        AutoLinkTextView message_content;
        FrameLayout fl_message_container;
        ImageView imv_resend;
        PreviewLinkView preview_link;
        LinearLayout ll_message_container;

        public MessageVH(View itemView) {
            super(itemView);
            message_content = itemView.findViewById(R.id.message_content);
            message_content.addAutoLinkMode(AutoLinkMode.MODE_URL);
            message_content.enableUnderLine();

            message_content.setAutoLinkOnClickListener(new AutoLinkOnClickListener() {
                @Override
                public void onAutoLinkTextClick(AutoLinkMode autoLinkMode, String matchedText) {
                    if (autoLinkMode == AutoLinkMode.MODE_URL) {
                        try {
                            String url = matchedText.trim();
                            Uri webpage = Uri.parse(url);
                            Ultility.log("match text = " + url);
                            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                                webpage = Uri.parse("http://" + url);
                                Ultility.log("vao day ...");
                            }
                            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                            if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                                startActivity(intent);
                            }
                        } catch (Exception ex) {
                        }
                    }
                }
            });

            fl_message_container = itemView.findViewById(R.id.fl_message_container);
            imv_resend = itemView.findViewById(R.id.imv_resend);
            preview_link = itemView.findViewById(R.id.preview_link);
            ll_message_container = itemView.findViewById(R.id.ll_message_container);
        }
    }

}
