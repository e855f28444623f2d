/*
 * A slide-up panel for writing a new text message: a recipient chip field, a message box, and a
 * tray under the input row that holds either a gallery picker or a handwriting pad. onViewCreated
 * sets things up in a fixed order: the send transaction, the view lookups, the listeners, the
 * themed icons and colours, and then post-layout steps that measure views and park the panel below
 * the screen. showView and hideView slide the panel in and out, and the viewAnimator field keeps
 * two slides from overlapping. The two attachment fields, currentUri and arrPointPaint, are set by
 * the tray's callbacks; each setter clears the other, and updateUI reads them with both text
 * fields to choose the send icon.
 */
package com.garviza.imessenger.os11.fragment;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.ex.chips.BaseRecipientAdapter;
import com.android.ex.chips.RecipientEditTextView;
import com.android.ex.chips.recipientchip.DrawableRecipientChip;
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
import com.garviza.imessenger.os11.fragment.base.BaseFragment;
import com.garviza.imessenger.os11.fragment.morefeature.MyGalleryFragment;
import com.garviza.imessenger.os11.fragment.morefeature.MyHandWritingFragment;
import com.garviza.imessenger.os11.smsUltils.SMSUltils;
import com.garviza.imessenger.os11.ultility.Ultility;
import com.joooonho.SelectableRoundedImageView;
import com.klinker.android.send_message.Message;
import com.klinker.android.send_message.Settings;
import com.klinker.android.send_message.Transaction;
import com.klinker.android.send_message.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives picks from the gallery and handwriting child fragments through the listener fields that
 * updateMoreFeature sets on each new child.
 */
public class NewSMSFragment extends BaseFragment implements MyGalleryFragment.OnSelectedListener, MyHandWritingFragment.SendHandWritingListener {
    /**
     * Selects which child fragment fills the tray; NONE means the tray is emptied. The switch in
     * updateMoreFeature compares constants and does not read the id values.
     */
    public enum MORE_FEATURE_SELECTED_ITEM {
        CAMERA(1), HAND_WRITING(2), NONE(0);
        int id;

        MORE_FEATURE_SELECTED_ITEM(int i) {
            id = i;
        }
    }

    private FrameLayout fl_content_container, more_feature_view;
    private LinearLayout ll_main_content_container, ll_bottom_view_container, ll_recipient, ll_plugin_container, ll_message_input_bottom_view;
    private ImageView imv_more_and_draw, imv_camera, imv_send_btn, imvCloseImMms, imvCloseCanvas;
    /**
     * isShowMoreFeature is true while the camera button is expanded next to the draw button.
     * isMoreFeatureModeEnable is true while the tray is open or opening, and the tray's show and
     * hide methods test it before they animate.
     */
    private boolean isShowMoreFeature = false, isMoreFeatureModeEnable = false;
    private View divider;
    private EditText edt_message_input;
    private RecipientEditTextView edt_contact;
    private ViewAnimator viewAnimator;
    private boolean isShow;
    private FrameLayout fl_toolbar;
    private ViewAnimator moreFeatureAnimator;
    /**
     * Natural width of the camera button, measured once after the first layout. The expand
     * animation uses it as its target after the real layout width has been set to 0.
     */
    private float imv_camera_width;
    private MORE_FEATURE_SELECTED_ITEM moreFeatureSelectedItem;
    private String imv_more_icon_path, imv_camera_icon_path, imv_draw_icon_path, imv_camera_selected_icon_path, imv_draw_selected_icon_path, imv_send_btn_brown_icon_path, imv_send_btn_green_icon_path;
    /**
     * Height of the tray measured after the first layout; the tray's open animation grows to this
     * height.
     */
    private float moreFeatureViewHeight;
    /**
     * The tray animation that is running, or null. Both tray methods cancel it first so an open
     * and a close never run at once.
     */
    private ViewAnimator currentMoreFeatureBottomViewAnimator;
    private RelativeLayout rlMmsImage, rlMmsPaint;
    private MyHandWritingCanvas handWritingCanvas;
    private SelectableRoundedImageView imvMMS;
    /**
     * Stroke data of the attached drawing; null when no drawing is attached.
     */
    private ArrayList<PointPaint> arrPointPaint;
    /**
     * Image picked from the gallery; null when none is attached.
     */
    private Uri currentUri;
    private Transaction sendTransaction;
    private Settings sendSettings;
    private TextView tv_cancel, tv_new_message_title, tv_recipient_to;
    /**
     * Set by updateMultiMedia and sentMedia; no other shown code reads it.
     */
    private boolean isImage;

    public static NewSMSFragment newInstance() {
        NewSMSFragment fragment = new NewSMSFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is the field inherited from BaseFragment; every later lookup and animation in
        // this class goes through it.
        rootView = inflater.inflate(R.layout.fragment_new_message, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The order matters: initView fills the fields that initEvent and initData use, and
        // doWithData posts work that runs only after the first layout pass.
        super.onViewCreated(view, savedInstanceState);
        initSMS();
        initView();
        initEvent();
        initData();
        doWithData();
    }

    private void initSMS() {
        sendSettings = new Settings();
        // One Transaction is built per view creation and reused for every send in performSendSMS.
        sendTransaction = new Transaction(getContext(), sendSettings);
        //broadcast to receive the sent SMS status
        Intent smsStatus = new Intent("com.i.message_sound.ip.sms_status");
        // The transaction fires this explicit broadcast to report the sent status of each SMS.
        sendTransaction.setExplicitBroadcastForSentSms(smsStatus);
    }

    private void initView() {
        divider = rootView.findViewById(R.id.divider);
        fl_content_container = rootView.findViewById(R.id.fl_content_container);
        ll_message_input_bottom_view = rootView.findViewById(R.id.ll_message_input_bottom_view);
        ll_recipient = rootView.findViewById(R.id.ll_recipient);
        tv_new_message_title = rootView.findViewById(R.id.tv_new_message_title);
        tv_recipient_to = rootView.findViewById(R.id.tv_recipient_to);
        ll_main_content_container = rootView.findViewById(R.id.ll_main_content_container);
        tv_cancel = rootView.findViewById(R.id.tv_cancel);
        edt_contact = rootView.findViewById(R.id.edt_contact);
        ll_plugin_container = rootView.findViewById(R.id.ll_plugin_container);
        imv_camera = rootView.findViewById(R.id.imv_camera);
        imv_more_and_draw = rootView.findViewById(R.id.imv_more_and_draw);
        edt_message_input = rootView.findViewById(R.id.edt_message_input);
        imv_send_btn = rootView.findViewById(R.id.imv_send_btn);
        more_feature_view = rootView.findViewById(R.id.more_feature_view);
        ll_bottom_view_container = rootView.findViewById(R.id.ll_bottom_view_container);

        //for image MMS
        rlMmsImage = rootView.findViewById(R.id.rl_mms_image);
        imvMMS = rootView.findViewById(R.id.imTabTextMms);
        imvCloseImMms = rootView.findViewById(R.id.imTabTextClose);
        //for image PAINT
        rlMmsPaint = rootView.findViewById(R.id.rl_mms_paint);
        handWritingCanvas = rootView.findViewById(R.id.view_mms_paint);
        // The canvas here only shows a preview. Drawing happens in the handwriting child fragment,
        // and the strokes are replayed here through paintImage.
        handWritingCanvas.setTouchActive(false);
        imvCloseCanvas = rootView.findViewById(R.id.imTabTextClosePaint);
        fl_toolbar = rootView.findViewById(R.id.fl_toolbar);
    }

    private void initEvent() {
        // Consumes every touch on the panel so taps do not fall through to the views beneath it.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        // The first tap expands the camera button. After that, a tap opens the tray if it is
        // closed and selects handwriting.
        imv_more_and_draw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isShowMoreFeature) {
                    if (!isMoreFeatureModeEnable) {
                        showMoreFeatureBottomView();
                    }
                    updateMoreFeature(MORE_FEATURE_SELECTED_ITEM.HAND_WRITING);
                } else {
                    showMoreFeature();
                }
            }
        });
        // The button has zero width until showMoreFeature expands it, so in practice this runs
        // only after the more button has been tapped.
        imv_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isMoreFeatureModeEnable) {
                    showMoreFeatureBottomView();
                }
                updateMoreFeature(MORE_FEATURE_SELECTED_ITEM.CAMERA);
            }
        });
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideView();
            }
        });
        imv_send_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performSendSMS();
            }
        });
        // Gaining focus in the recipient field collapses the tray so the keyboard can take its
        // place. Losing focus does nothing.
        edt_contact.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    hideMoreFeatureBottomView();
                }
            }
        });
        edt_message_input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    hideMoreFeatureBottomView();
                }
            }
        });
        // Touching the message box collapses the camera button and clears the tray selection.
        // Returning false lets the EditText still handle the touch for cursor and focus.
        edt_message_input.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideMoreFeature();
                return false;
            }
        });

        //image MMS click
        imvCloseImMms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing the image also refreshes the send icon, which may turn brown if no text
                // is left.
                rlMmsImage.setVisibility(View.GONE);
                currentUri = null;
                updateUI();
            }
        });

        //image PAINT click
        imvCloseCanvas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dropping the strokes makes updateUI treat the draft as having no drawing.
                rlMmsPaint.setVisibility(View.GONE);
                arrPointPaint = null;
                updateUI();
            }
        });

        edt_message_input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The send icon is re-evaluated on every keystroke in the message box.
                updateUI();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        edt_contact.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The recipient field's raw text feeds updateUI too, so typing a name before it
                // becomes a chip already changes the send icon.
                updateUI();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void initData() {
        isShow = false;
        // Recipients are separated by commas. The adapter looks up phone contacts, and
        // setShowMobileOnly(false) lets it offer every number, not just mobile ones.
        edt_contact.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        BaseRecipientAdapter adapter = new BaseRecipientAdapter(BaseRecipientAdapter.QUERY_TYPE_PHONE, getContext());
        adapter.setShowMobileOnly(false);
        edt_contact.setAdapter(adapter);
        // Starting at NONE makes the first camera or handwriting pick pass the change check in
        // updateMoreFeature.
        moreFeatureSelectedItem = MORE_FEATURE_SELECTED_ITEM.NONE;
        try {
            // All theme lookups share one try block, so a missing key throws JSONException and
            // skips every step after it. Icon paths are joined as the asset URI prefix, the theme
            // folder, then the file name from the JSON.
            JSONObject mainFragmentJSon = ContextSessionData.getInstance().jsonThemeFile.getJSONObject("fragment").getJSONObject("new_message_fragment");
            String path = ContextSessionData.getInstance().theme_path;
            imv_more_icon_path = "file:///android_asset/" + path + mainFragmentJSon.getString("imv_more_icon");
            imv_camera_icon_path = "file:///android_asset/" + path + mainFragmentJSon.getString("imv_camera_icon");
            imv_camera_selected_icon_path = "file:///android_asset/" + path + mainFragmentJSon.getString("imv_camera_selected_icon");
            imv_draw_icon_path = "file:///android_asset/" + path + mainFragmentJSon.getString("imv_draw_icon");
            imv_draw_selected_icon_path = "file:///android_asset/" + path + mainFragmentJSon.getString("imv_draw_selected_icon");
            imv_send_btn_brown_icon_path = "file:///android_asset/" + path + mainFragmentJSon.getString("imv_send_brown_icon");
            imv_send_btn_green_icon_path = "file:///android_asset/" + path + mainFragmentJSon.getString("imv_send_btn_green_icon");
            ll_message_input_bottom_view.setBackgroundColor(Color.parseColor(mainFragmentJSon.getString("ll_message_input_bottom_view_bg_color")));
            Glide.with(getContext()).load(imv_more_icon_path).into(imv_more_and_draw);
            // The camera icon is decoded into a Bitmap and set by hand in onResourceReady instead
            // of being loaded straight into the view.
            Glide.with(getContext()).load(imv_camera_icon_path).asBitmap().into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    imv_camera.setImageBitmap(resource);
                }
            });
            Glide.with(getContext()).load(imv_send_btn_brown_icon_path).into(imv_send_btn);
            fl_toolbar.setBackgroundColor(Color.parseColor(mainFragmentJSon.getString("toolbar_background_color")));

            tv_cancel.setTextColor(Color.parseColor(mainFragmentJSon.getString("tv_cancel_text_color")));
            tv_new_message_title.setTextColor(Color.parseColor(mainFragmentJSon.getString("tv_new_message_title_text_color")));
            ll_recipient.setBackgroundColor(Color.parseColor(mainFragmentJSon.getString("ll_recipient_background_color")));
            tv_recipient_to.setTextColor(Color.parseColor(mainFragmentJSon.getString("tv_recipient_to_text_color")));

            fl_content_container.setBackgroundColor(Color.parseColor(mainFragmentJSon.getString("background_color")));
            divider.setBackgroundColor(Color.parseColor(mainFragmentJSon.getString("divider_background_color")));
            edt_contact.setTextColor(Color.parseColor(mainFragmentJSon.getString("edt_contact_text_color")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void doWithData() {
        final int screenHeight = Ultility.getScreenHeight(getContext());
        // Posted so it runs after layout. It places the panel at the screen height, just below the
        // visible area, and showView later slides it to 0.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                rootView.setY(screenHeight);
            }
        });
        ll_main_content_container.post(new Runnable() {
            @Override
            public void run() {
                ll_main_content_container.setY(screenHeight);
            }
        });
        isShowMoreFeature = false;
        // After layout it records the camera width and the tray height, then collapses both. The
        // flag is set to true first because hideMoreFeatureBottomView animates only when that flag
        // is true; with a tray measured at 600 px this animates 600 to 0.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                imv_camera_width = imv_camera.getWidth();
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imv_camera.getLayoutParams();
                layoutParams.width = 0;
                imv_camera.setLayoutParams(layoutParams);
                moreFeatureViewHeight = more_feature_view.getHeight();
                isMoreFeatureModeEnable = true;
                hideMoreFeatureBottomView();
            }
        });
    }

    @Override
    public void updateUI() {
        // The icon is green when the recipient text is not empty and there is an image, text or a
        // drawing. For example, a recipient with no message and no attachment stays brown.
        if (!edt_contact.getText().toString().equals("") && (currentUri != null || !edt_message_input.getText().toString().equals("") || arrPointPaint != null)) {
            //enable send
            Glide.with(getActivity()).load(imv_send_btn_green_icon_path).dontAnimate().into(imv_send_btn);
        } else {
            //disable send
            Glide.with(getActivity()).load(imv_send_btn_brown_icon_path).dontAnimate().into(imv_send_btn);
        }
    }

    /**
     * Does nothing when the button is already expanded. Otherwise it cancels any running width
     * animation, so the old one can't overwrite the new target, and grows the button from its
     * current width to the measured width.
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
            moreFeatureAnimator = ViewAnimator.animate(imv_camera).width(imv_camera.getWidth(), imv_camera_width)
                    .duration(300).onStop(new AnimationListener.Stop() {
                        @Override
                        public void onStop() {
                            moreFeatureAnimator = null;
                        }
                    })
                    .start();
        }
    }

    /**
     * Clears the tray selection first, which empties the tray, then shrinks the camera button to
     * width 0. The tray's height is left as it is.
     */
    private void hideMoreFeature() {
        if (isShowMoreFeature) {
            if (moreFeatureAnimator != null) {
                moreFeatureAnimator.cancel();
                moreFeatureAnimator = null;
            }
            updateMoreFeature(MORE_FEATURE_SELECTED_ITEM.NONE);
            isShowMoreFeature = false;
            Glide.with(getActivity()).load(imv_more_icon_path).dontAnimate().into(imv_more_and_draw);
            moreFeatureAnimator = ViewAnimator.animate(imv_camera).width(imv_camera.getWidth(), 0).duration(300)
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
     * Checks are made in this order: no recipients, not the default SMS app, then an attachment
     * present. Only text is sent.
     */
    private void performSendSMS() {
        DrawableRecipientChip[] itemList = edt_contact.getRecipients();
        String[] addressList = new String[itemList.length];
        for (int i = 0; i < addressList.length; i++) {
            // Spaces are stripped from each chip value, so "555 123 4567" becomes "5551234567".
            addressList[i] = String.valueOf(itemList[i].getValue()).replace(" ", "");
        }
        if (itemList.length == 0) {
            Toast.makeText(getActivity(), "No recipient ...", Toast.LENGTH_LONG).show();
        } else if (!SMSUltils.isDefaultSmsApp(getContext())) {
            SMSUltils.askForDefaultSmsApp(getActivity(), MessageDetailFragment.REQUEST_DEFAULT_SMS_PERMISSION);
        } else if (currentUri != null || arrPointPaint != null) {
            Toast.makeText(getActivity(), "Sending image will be available on next update ...", Toast.LENGTH_LONG).show();
        } else {
            String messageString = edt_message_input.getText().toString();
            Ultility.log("send string = " + messageString);
            for (int i = 0; i < addressList.length; i++) {
                Ultility.log("send message_sound to " + addressList[i]);
                Message message = new Message(messageString, addressList[i]);
                // Each recipient gets a separate message with no thread id, and the library picks
                // or creates a thread for each one.
                sendTransaction.sendNewMessage(message, Transaction.NO_THREAD_ID);
            }
            // With more than one recipient, one extra outbox row is written to the SMS provider
            // under the thread of all the numbers together. The HashSet drops duplicate numbers
            // before that thread is looked up.
            if (addressList.length > 1) {
                Calendar cal = Calendar.getInstance();
                ContentValues values = new ContentValues();
                values.put(Telephony.Sms.BODY, messageString);      // message content string
                // The time is stored as a string of epoch milliseconds.
                values.put(Telephony.Sms.DATE, cal.getTimeInMillis() + "");     // milliseconds of epoch time
                values.put(Telephony.Sms.READ, 1);        // mark as read
                values.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_OUTBOX);
                HashSet<String> numbersSet = new HashSet<>();
                for (int i = 0; i < addressList.length; i++) {
                    numbersSet.add(addressList[i]);
                }
                long threadId = Utils.getOrCreateThreadId(getContext(), numbersSet);
                values.put(Telephony.Sms.THREAD_ID, threadId);
                Uri uri = Uri.parse("content://sms");
                getContext().getContentResolver().insert(uri, values);
            }
            // The message box is cleared and the panel slides away only on the sending path; the
            // early-exit branches keep the draft.
            edt_message_input.setText("");
            hideView();
        }
    }

    /**
     * Ignored while a slide is running. Otherwise it clears the draft and slides both the panel
     * and its content from the panel's current Y to 0. When the slide ends it focuses the
     * recipient field, opens the keyboard and sets isShow.
     */
    public void showView() {
        if (viewAnimator == null) {
            resetState();
            viewAnimator = ViewAnimator
                    .animate(rootView).duration(350).translationY(rootView.getY(), 0).andAnimate(ll_main_content_container).translationY(rootView.getY(), 0).duration(400)
                    .onStop(new AnimationListener.Stop() {
                        @Override
                        public void onStop() {
                            viewAnimator = null;
                            edt_contact.requestFocus();
                            Ultility.showKeyboard(getContext(), edt_contact);
                            isShow = true;
                        }
                    })
                    .decelerate().start();
        }
    }

    /**
     * Asks MainActivity to refresh its message data before the slide and again when it ends. If a
     * slide is already running, only the first refresh happens. The panel slides back to the
     * screen height, the keyboard is hidden, and isShow is cleared.
     */
    public void hideView() {
        if (getActivity() != null)
            ((MainActivity) getActivity()).updateSMSData();
        if (viewAnimator == null) {
            viewAnimator = ViewAnimator
                    .animate(rootView).duration(350).translationY(rootView.getY(), Ultility.getScreenHeight(getContext())).andAnimate(ll_main_content_container).translationY(rootView.getY(), Ultility.getScreenHeight(getContext())).duration(400)
                    .onStop(new AnimationListener.Stop() {
                        @Override
                        public void onStop() {
                            viewAnimator = null;
                            Ultility.hideKeyboard(getContext(), edt_contact);
                            isShow = false;
                            if (getActivity() != null)
                                ((MainActivity) getActivity()).updateSMSData();
                        }
                    })
                    .accelerate().start();
        }
    }

    /**
     * Clears the recipients, text, image and drawing, and collapses the camera button so each show
     * starts from a blank draft.
     */
    private void resetState() {
        edt_contact.setText("");
        edt_message_input.setText("");
        rlMmsImage.setVisibility(View.GONE);
        rlMmsPaint.setVisibility(View.GONE);
        currentUri = null;
        arrPointPaint = null;
        // The brown icon is set at once, and updateUI then re-checks it. hideMoreFeature acts only
        // if the camera button is expanded.
        Glide.with(getActivity()).load(imv_send_btn_brown_icon_path).dontAnimate().into(imv_send_btn);
        hideMoreFeature();
        updateUI();
    }

    /**
     * Changes only when a slide ends, so during a slide it still reports the previous state.
     */
    public boolean isShow() {
        return isShow;
    }

    /**
     * Cancels any running tray animation, then opens the tray only if it is closed. The keyboard
     * is hidden and both fields lose focus, so the tray takes the keyboard's place. The flag flips
     * at once, so a cancelled open still counts as open.
     */
    private void showMoreFeatureBottomView() {
        if (currentMoreFeatureBottomViewAnimator != null) {
            currentMoreFeatureBottomViewAnimator.cancel();
            currentMoreFeatureBottomViewAnimator = null;
        }
        if (!isMoreFeatureModeEnable) {
            isMoreFeatureModeEnable = true;
            Ultility.hideKeyboard(getContext(), edt_contact);
            edt_contact.clearFocus();
            edt_message_input.clearFocus();
            currentMoreFeatureBottomViewAnimator = ViewAnimator.animate(more_feature_view).height(moreFeatureViewHeight)
                    .duration(300).onStop(new AnimationListener.Stop() {
                        @Override
                        public void onStop() {
                            currentMoreFeatureBottomViewAnimator = null;
                        }
                    }).start();
        }
    }

    /**
     * Shrinks the tray from its current height, not the stored one, so a half-open tray closes
     * smoothly from where it is.
     */
    private void hideMoreFeatureBottomView() {
        if (currentMoreFeatureBottomViewAnimator != null) {
            currentMoreFeatureBottomViewAnimator.cancel();
            currentMoreFeatureBottomViewAnimator = null;
        }
        if (isMoreFeatureModeEnable) {
            isMoreFeatureModeEnable = false;
            currentMoreFeatureBottomViewAnimator = ViewAnimator.animate(more_feature_view).height(more_feature_view.getHeight(), 0)
                    .duration(300).onStop(new AnimationListener.Stop() {
                        @Override
                        public void onStop() {
                            currentMoreFeatureBottomViewAnimator = null;
                        }
                    }).start();
        }
    }

    /**
     * Acts only on a change, so tapping the tool that is already selected does not rebuild its
     * child fragment. CAMERA and HAND_WRITING each replace the tray content with a new child
     * fragment wired back to this one. NONE removes the tray's views directly.
     */
    private void updateMoreFeature(MORE_FEATURE_SELECTED_ITEM more_feature_selected_item) {
        if (moreFeatureSelectedItem != more_feature_selected_item) {
            moreFeatureSelectedItem = more_feature_selected_item;
            switch (moreFeatureSelectedItem) {
                case CAMERA:
                    MyGalleryFragment galleryFragment = MyGalleryFragment.newInstance();
                    galleryFragment.onSelectedListener = this;
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.more_feature_view, galleryFragment).commit();
                    Glide.with(getActivity()).load(imv_draw_icon_path).dontAnimate().into(imv_more_and_draw);
                    Glide.with(getActivity()).load(imv_camera_selected_icon_path).dontAnimate().into(imv_camera);
                    break;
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
            }
        }
    }

    /**
     * A gallery pick goes through the same path as sentImage, except the caller says whether it is
     * an image.
     */
    @Override
    public void onSelected(Uri uri, boolean isImage) {
        updateMultiMedia(uri, isImage);
    }

    /**
     * Switches the preview to the canvas and drops any image. The send button stays disabled until
     * the canvas finishes replaying the strokes and calls endPaint.
     */
    @Override
    public void sentMedia(ArrayList<PointPaint> arrPointPaint, int idImage) {
        isImage = true;
        rlMmsPaint.setVisibility(View.VISIBLE);
        rlMmsImage.setVisibility(View.GONE);
        currentUri = null;
        this.arrPointPaint = arrPointPaint;
        imv_send_btn.setEnabled(false);
        handWritingCanvas.setArrPointPaint(arrPointPaint);
        handWritingCanvas.paintImage(idImage, new MyHandWritingCanvas.EndAnimationPaint() {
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
     * A null uri leaves the current attachment as it is but still refreshes the send icon. A
     * non-null one replaces any drawing, and Glide loads the preview only when isImage is true.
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
}
