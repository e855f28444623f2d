/*
 * Shows the top bar of a conversation with a back icon, an info icon and a sender line built from
 * the thread passed to setData. Back taps go straight to the OnMessageDetailClickCallback. Info
 * taps also need a thread from setData, and they pass that thread along. Colors and both icons
 * come from the theme JSON, and the icons are loaded from app assets with Glide.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.garviza.imessenger.os11.ContextSessionData;
import com.garviza.imessenger.os11.R;
import com.garviza.imessenger.os11.entity.ItemThreadMessage;
import com.garviza.imessenger.os11.ultility.Ultility;

import org.json.JSONException;
import org.json.JSONObject;

public class MyMessageDetailToolbar extends FrameLayout {
    private ImageView imv_back, imv_info;
    private View rootView;
    private OnMessageDetailClickCallback onMessageDetailClickCallback;
    private TextView tv_sender;
    private FrameLayout fl_content_container;
    private View divider;
    /**
     * Null until setData runs; the info tap handler checks it, so info taps before then do
     * nothing.
     */
    private ItemThreadMessage smsEntity;

    public interface OnMessageDetailClickCallback {
        void onBackClick();
        void onImvInfoClick(ItemThreadMessage smsEntity);
    }

    public MyMessageDetailToolbar(@NonNull Context context) {
        super(context);
        initView();
    }

    public MyMessageDetailToolbar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public MyMessageDetailToolbar(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        removeAllViews();
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.message_detail_custom_layout, this, true);

        imv_back = rootView.findViewById(R.id.imv_back);
        imv_info = rootView.findViewById(R.id.imv_info);
        tv_sender = rootView.findViewById(R.id.tv_sender);
        fl_content_container = rootView.findViewById(R.id.fl_content_container);
        divider = rootView.findViewById(R.id.divider);

        imv_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onMessageDetailClickCallback != null) onMessageDetailClickCallback.onBackClick();
            }
        });

        imv_info.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (smsEntity != null && onMessageDetailClickCallback != null) onMessageDetailClickCallback.onImvInfoClick(smsEntity);
            }
        });

        //------- Theme -------
        try {
            // A missing key throws JSONException, caught below, which leaves the steps after that
            // key unapplied. Icon paths are asset URLs built by plain concatenation of theme_path
            // and the icon name.
            JSONObject jsonObject = ContextSessionData.getInstance().jsonThemeFile.getJSONObject("toolbar").getJSONObject("message_detail_toolbar");
            String theme_path = ContextSessionData.getInstance().theme_path;
            tv_sender.setTextColor(Color.parseColor(jsonObject.getString("tv_sender")));
            Glide.with(getContext())
                    .load("file:///android_asset/"+theme_path + jsonObject.getString("imv_back_icon"))
                    .into(imv_back);
            Glide.with(getContext())
                    .load("file:///android_asset/"+theme_path + jsonObject.getString("imv_info_icon"))
                    .into(imv_info);
            fl_content_container.setBackgroundColor(Color.parseColor(jsonObject.getString("background_color")));
            divider.setBackgroundColor(Color.parseColor(jsonObject.getString("divider_background_color")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setOnMessageDetailClickCallback(OnMessageDetailClickCallback onMessageDetailClickCallback) {
        this.onMessageDetailClickCallback = onMessageDetailClickCallback;
    }

    /**
     * smsEntity is read without a null check. names and numbers are indexed up to
     * recipient_ids.length - 1, so both arrays need at least that many entries. Zero recipients
     * leaves senderText empty.
     */
    public void setData(ItemThreadMessage smsEntity) {
        this.smsEntity = smsEntity;

        String senderText = "";

        // One recipient shows the name, or the number when the name is empty, or plain "Anonymous"
        // when both are empty.
        if (smsEntity.recipient_ids.length == 1) {
            if (!smsEntity.names[0].equals("")) senderText += smsEntity.names[0];
            else if (!smsEntity.numbers[0].equals("")) senderText += smsEntity.numbers[0];
            else senderText = "Anonymous";
        } else if (smsEntity.recipient_ids.length > 1) {
            // Several recipients are joined with " & ". Each takes its name, then its number, then
            // "Anonymous" with its 1-based position; for example names {"Ann", "", ""} and numbers
            // {"", "555", ""} give "Ann & 555 & Anonymous3".
            for (int i = 0; i < smsEntity.recipient_ids.length; i++) {
                if (!smsEntity.names[i].equals("")) senderText += i == 0 ? "" + smsEntity.names[i] : " & " + smsEntity.names[i];
                else if (!smsEntity.numbers[i].equals("")) senderText += i == 0 ? "" + smsEntity.numbers[i] : " & " + smsEntity.numbers[i];
                else senderText += i == 0 ? "Anonymous" + (i + 1) : " & Anonymous" + (i + 1);
            }
        }

        tv_sender.setText(senderText);
        Ultility.log("senderText = " + senderText);
    }
}
