package com.garviza.imessenger.os11.receiver;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.klinker.android.send_message.SentReceiver;

import org.greenrobot.eventbus.EventBus;

/**
 * Receives the sent-status broadcast that the compose screens set on their Transaction. Klinker's
 * SentReceiver records sent or failed in the SMS provider; then the message's id is posted.
 */
public class SmsSendStatusReceiver extends SentReceiver {

    @Override
    public void updateInInternalDatabase(Context context, Intent intent, int resultCode) {
        super.updateInInternalDatabase(context, intent, resultCode);
        String uri = intent.getStringExtra("message_uri");
        if (uri != null) {
            EventBus.getDefault().post(new SmsResultMessageEvent(Long.parseLong(Uri.parse(uri).getLastPathSegment())));
        }
    }

    @Override
    public void onMessageStatusUpdated(Context context, Intent intent, int resultCode) {
    }

    public static class SmsResultMessageEvent {
        public long messageID;

        public SmsResultMessageEvent(long messageID) {
            this.messageID = messageID;
        }
    }
}
