/*
 * Shows a bar at the bottom of the inbox with a read action and a delete action, and passes taps
 * to a listener set through setOnBottomInboxClick. It slides itself in and out by its own height
 * through showView and hideView. The running animation is kept in viewAnimator so that a new call
 * can cancel the old one. Colors come from the theme JSON when the view is built. Later, updateUI
 * switches the read label and the delete action's state from the count of threads marked for
 * deletion.
 */
package com.garviza.imessenger.os11.custom;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.github.florent37.viewanimator.AnimationListener;
import com.github.florent37.viewanimator.ViewAnimator;
import com.garviza.imessenger.os11.ContextSessionData;
import com.garviza.imessenger.os11.R;
import com.garviza.imessenger.os11.entity.ItemThreadMessage;
import com.garviza.imessenger.os11.ultility.Ultility;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BottomInboxView extends FrameLayout {
    TextView tv_read, tv_delete;
    FrameLayout fl_container;
    View rootView, divider;
    ViewAnimator viewAnimator;
    /**
     * Null until setOnBottomInboxClick is called; both tap handlers check it, so taps before then
     * do nothing.
     */
    private OnBottomInboxClick onBottomInboxClick;

    public interface OnBottomInboxClick {
        void onReadClick();
        void onDeleteClick();
    }

    public BottomInboxView(@NonNull Context context) {
        super(context);
        initView();
    }

    public BottomInboxView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public BottomInboxView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.bottom_inbox_layout, this, true);

        tv_read = rootView.findViewById(R.id.tv_read);
        tv_delete = rootView.findViewById(R.id.tv_delete_all);
        fl_container = rootView.findViewById(R.id.fl_container);
        divider = rootView.findViewById(R.id.divider);

        tv_read.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onBottomInboxClick != null) onBottomInboxClick.onReadClick();
            }
        });

        tv_delete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Ultility.log("onDeleteClick");
                if (onBottomInboxClick != null) onBottomInboxClick.onDeleteClick();
            }
        });

        // Hide the view shortly after creation, unless it was shown or hidden since
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // viewAnimator is never cleared when an animation ends, so any earlier showView or
                // hideView call keeps this delayed hide from running.
                if (viewAnimator == null) hideView();
            }
        }, 500);

        //------- Theme -------
        try {
            // A missing key throws JSONException, which is caught below; colors applied before the
            // failing key stay set and the rest keep their layout values.
            JSONObject jsonObject = ContextSessionData.getInstance().jsonThemeFile.getJSONObject("toolbar").getJSONObject("bottom_inbox_view");
            tv_read.setTextColor(Color.parseColor(jsonObject.getString("tv_read_color")));
            tv_delete.setTextColor(Color.parseColor(jsonObject.getString("tv_delete_all_color")));
            fl_container.setBackgroundColor(Color.parseColor(jsonObject.getString("background_color")));
            divider.setBackgroundColor(Color.parseColor(jsonObject.getString("divider_background_color")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void showView() {
        // Cancels any slide still running so that two animations do not drive translationY at
        // once.
        if (viewAnimator != null) {
            viewAnimator.cancel();
            viewAnimator = null;
        }
        // Slides up from one full height below to its resting place; before the first layout
        // getHeight() is 0, so the view just appears without moving.
        viewAnimator = ViewAnimator.animate(BottomInboxView.this)
                .translationY(this.getHeight(), 0)
                .onStart(new AnimationListener.Start() {
                    @Override
                    public void onStart() {
                        setVisibility(View.VISIBLE);
                    }
                }).duration(300).start();
    }

    public void hideView() {
        if (viewAnimator != null) {
            viewAnimator.cancel();
            viewAnimator = null;
        }
        // Slides down by its own height, for example from 0 to 120 px for a 120 px bar, and only
        // sets GONE once the slide stops, so the view stays visible while it moves.
        viewAnimator = ViewAnimator.animate(BottomInboxView.this)
                .translationY(0, this.getHeight())
                .onStop(new AnimationListener.Stop() {
                    @Override
                    public void onStop() {
                        setVisibility(View.GONE);
                    }
                }).duration(300).start();
    }

    /**
     * Only the size of arrThreadIdMarkToDelete decides the state: zero marked threads gives "Read
     * All" with delete greyed and disabled, and any other count gives "Read" with delete enabled.
     * These fixed colors replace the themed delete color set in initView.
     */
    public void updateUI(ArrayList<ItemThreadMessage> arrConversation, ArrayList<Long> arrThreadIdMarkToDelete) {
        if (arrThreadIdMarkToDelete.size() == 0) {
            tv_read.setText("Read All");
            tv_delete.setTextColor(Color.parseColor("#cdcdcd"));
            tv_delete.setEnabled(false);
        } else {
            tv_read.setText("Read");
            tv_delete.setTextColor(Color.parseColor("#007aff"));
            tv_delete.setEnabled(true);
        }
    }

    public void setOnBottomInboxClick(OnBottomInboxClick onBottomInboxClick) {
        this.onBottomInboxClick = onBottomInboxClick;
    }
}
