package com.garviza.imessenger.os11.receiver;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import com.klinker.android.send_message.Message;
import com.klinker.android.send_message.Settings;
import com.klinker.android.send_message.Transaction;

/**
 * Answers "respond via message" from the phone app, which the default SMS app must offer: the
 * intent's text goes to each sms/smsto recipient as its own SMS.
 */
public class RespondViaMessageService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && TelephonyManager.ACTION_RESPOND_VIA_MESSAGE.equals(intent.getAction()) && intent.getData() != null) {
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            String[] numbers = intent.getData().getSchemeSpecificPart().split("[,;]");
            if (text != null && text.length() > 0) {
                Transaction transaction = new Transaction(this, new Settings());
                for (String number : numbers) {
                    transaction.sendNewMessage(new Message(text, number.trim()), Transaction.NO_THREAD_ID);
                }
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
