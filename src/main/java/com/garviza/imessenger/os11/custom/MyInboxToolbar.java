/*
 * Builds the inbox top bar with a title, an edit/done switch, and new message and settings icons,
 * all forwarding taps to an OnInboxToolbarClickListener. The isEditing flag holds the mode. A tap
 * on edit turns it on and performEditDoneClick turns it off; each calls the listener before
 * updateUI cross-fades between the two labels. The running fade is kept in viewAnimator so a new
 * mode change cancels it first. Colors and the two icons are read from the theme JSON, and the
 * icons are loaded from app assets with Glide.
 */
package com.garviza.imessenger.os11.custom;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.github.florent37.viewanimator.AnimationListener;
import com.github.florent37.viewanimator.ViewAnimator;
import com.garviza.imessenger.os11.ContextSessionData;
import com.garviza.imessenger.os11.R;
import com.garviza.imessenger.os11.ultility.Ultility;

import org.json.JSONException;
import org.json.JSONObject;

public class MyInboxToolbar extends FrameLayout {
    private TextView tv_edit, tv_edit_done, tv_title;
    private ImageView imv_new_message, imv_setting;
    private View rootView, divider;
    private FrameLayout fl_content_container;
    private OnInboxToolbarClickListener onInboxToolbarClickListener;
    /**
     * Starts false; only the edit tap and performEditDoneClick change it, and each change runs
     * updateUI once.
     */
    private boolean isEditing = false;

    /**
     * Package-private; the last step of each fade chain sets it back to null when it stops.
     */
    ViewAnimator viewAnimator;

    public interface OnInboxToolbarClickListener{
        void onEditClick();
        void onFinishEditClick();
        void onNewMessageClick();
        void onSettingClick();
    }

    public MyInboxToolbar(@NonNull Context context) {
        super(context);
        initView();
    }

    public MyInboxToolbar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public MyInboxToolbar(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // Clears existing children so that the inflated layout is the only content.
        removeAllViews();
        // With attachToRoot true, inflate returns this view, so rootView and this are the same
        // object.
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.inbox_custom_layout, this, true);

        // Returning true consumes every touch on the toolbar that no child handles, so taps on
        // empty areas of the bar do not reach views behind it.
        rootView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        fl_content_container = rootView.findViewById(R.id.fl_content_container);
        tv_edit = rootView.findViewById(R.id.tv_edit);
        imv_new_message = rootView.findViewById(R.id.imv_new_message);
        tv_edit_done = rootView.findViewById(R.id.tv_edit_done);
        imv_setting = rootView.findViewById(R.id.imv_setting);
        tv_title = rootView.findViewById(R.id.tv_title);
        divider = rootView.findViewById(R.id.divider);

        tv_edit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Ultility.log("tv_edit clicked");
                // Taps while already editing are ignored, so onEditClick fires once per entry into
                // edit mode. The flag is set before updateUI so that it picks the fade toward the
                // done label.
                if (!isEditing) {
                    isEditing = true;
                    if (onInboxToolbarClickListener != null) onInboxToolbarClickListener.onEditClick();
                    updateUI();
                }
            }
        });

        tv_edit_done.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                performEditDoneClick();
            }
        });

        imv_new_message.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onInboxToolbarClickListener != null) onInboxToolbarClickListener.onNewMessageClick();
            }
        });

        imv_setting.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onInboxToolbarClickListener != null) onInboxToolbarClickListener.onSettingClick();
            }
        });

        //------- Theme -------
        try {
            // A missing key throws JSONException, caught below; everything applied before that key
            // keeps its themed value and the later steps are skipped.
            JSONObject jsonObject = ContextSessionData.getInstance().jsonThemeFile.getJSONObject("toolbar").getJSONObject("inbox_toolbar");
            String theme_path = ContextSessionData.getInstance().theme_path;
            tv_edit.setTextColor(Color.parseColor(jsonObject.getString("tv_edit_color")));
            tv_edit_done.setTextColor(Color.parseColor(jsonObject.getString("tv_edit_done_color")));
            Glide.with(getContext())
                    .load("file:///android_asset/"+theme_path + jsonObject.getString("imv_setting_icon"))
                    .into(imv_setting);
            Glide.with(getContext())
                    .load("file:///android_asset/"+theme_path + jsonObject.getString("imv_new_message_icon"))
                    .into(imv_new_message);
            tv_title.setTextColor(Color.parseColor(jsonObject.getString("tv_title_color")));
            fl_content_container.setBackgroundColor(Color.parseColor(jsonObject.getString("background_color")));
            divider.setBackgroundColor(Color.parseColor(jsonObject.getString("divider_background_color")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Public so callers can leave edit mode without a tap; when not editing it does nothing, so
     * extra calls have no effect.
     */
    public void performEditDoneClick() {
        Ultility.log("tv_edit_done clicked");
        if (isEditing) {
            isEditing = false;
            if (onInboxToolbarClickListener != null) onInboxToolbarClickListener.onFinishEditClick();
            updateUI();
        }
    }

    private void updateUI() {
        Ultility.log("k vao day");
        // Cancelling a fade still in progress keeps two chains from driving the same labels' alpha
        // when the mode flips again within 600 ms.
        if (viewAnimator != null) {
            viewAnimator.cancel();
            viewAnimator = null;
        }

        if (isEditing) {
            // Two steps run in order. First tv_edit fades from 1 to 0 in 300 ms and becomes GONE.
            // Then tv_edit_done is made visible and fades from 0 to 1 in another 300 ms, so a full
            // switch takes 600 ms.
            viewAnimator = ViewAnimator.animate(tv_edit)
                    .alpha(1f, 0f)
                    .onStart(new AnimationListener.Start() {
                        @Override
                        public void onStart() {
                            tv_edit.setVisibility(View.VISIBLE);
                        }
                    })
                    .onStop(new AnimationListener.Stop() {
                        @Override
                        public void onStop() {
                            tv_edit.setVisibility(View.GONE);
                        }
                    })
                    .duration(300)
                    .thenAnimate(tv_edit_done)
                    .alpha(0f, 1f)
                    .duration(300)
                    .onStart(new AnimationListener.Start() {
                        @Override
                        public void onStart() {
                            tv_edit_done.setVisibility(View.VISIBLE);
                        }
                    })
                    .onStop(new AnimationListener.Stop() {
                        @Override
                        public void onStop() {
                            // Clearing the field once the chain finishes means the next updateUI
                            // has nothing to cancel.
                            viewAnimator = null;
                        }
                    })
                    .start();
        } else {
            // Mirrors the branch above: the done label fades out and becomes GONE, then the edit
            // label is shown and fades in, each step taking 300 ms.
            viewAnimator = ViewAnimator.animate(tv_edit_done)
                    .alpha(1f, 0f)
                    .onStart(new AnimationListener.Start() {
                        @Override
                        public void onStart() {
                            tv_edit_done.setVisibility(View.VISIBLE);
                        }
                    })
                    .onStop(new AnimationListener.Stop() {
                        @Override
                        public void onStop() {
                            tv_edit_done.setVisibility(View.GONE);
                        }
                    })
                    .duration(300)
                    .thenAnimate(tv_edit)
                    .alpha(0f, 1f)
                    .duration(300)
                    .onStart(new AnimationListener.Start() {
                        @Override
                        public void onStart() {
                            tv_edit.setVisibility(View.VISIBLE);
                        }
                    })
                    .onStop(new AnimationListener.Stop() {
                        @Override
                        public void onStop() {
                            viewAnimator = null;
                        }
                    })
                    .start();
        }

        Ultility.log("updateUI + " + isEditing);
    }

    public void setOnInboxToolbarClickListener(OnInboxToolbarClickListener onInboxToolbarClickListener) {
        this.onInboxToolbarClickListener = onInboxToolbarClickListener;
    }
}
