/*
 * Handles an incoming SMS broadcast by joining the message parts from the "pdus" extra into one
 * body and looking up a display name for the sender. When this app is the default SMS app, it also
 * writes the message into the system SMS inbox. If no ContactEntity in the default Realm has the
 * sender's number, it posts a notification that uses the sound and vibration settings in
 * ContextSessionData. It then posts an IncomingSmsMessageEvent on the EventBus, so subscribers
 * learn that a message arrived.
 */
package com.garviza.imessenger.os11.receiver.delivery;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v4.app.NotificationManagerCompat;
import android.telephony.SmsMessage;

import com.garviza.imessenger.os11.ContextSessionData;
import com.garviza.imessenger.os11.R;
import com.garviza.imessenger.os11.entity.ContactEntity;
import com.garviza.imessenger.os11.fragment.setting.MySettingFragment;
import com.garviza.imessenger.os11.smsUltils.SMSUltils;
import com.garviza.imessenger.os11.ultility.Ultility;

import io.realm.Realm;
import io.realm.RealmResults;

import org.greenrobot.eventbus.EventBus;

public class IncomingSmsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {

                boolean flagSaveSms = false;
                // Only the default SMS app may write to the system SMS provider, so the inbox
                // insert further down is done only in that case.
                if (context.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context))) {
                    flagSaveSms = true;
                }
                // A long message arrives as several PDUs. The loop appends their bodies in order,
                // e.g. parts "Hello " and "world" become "Hello world", and the sender is taken
                // from the last part.
                Object[] pdus = (Object[]) bundle.get("pdus");
                final SmsMessage[] msgs = new SmsMessage[pdus.length];
                String content = "";
                String number = "";
                for (int i = 0; i < msgs.length; i++) {
                    String format = bundle.getString("format");
                    // From Android M on, the overload that takes the "format" extra is used to
                    // parse each PDU.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i], format);
                    } else {
                        msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                    }
                    number = msgs[i].getOriginatingAddress();
                    content += msgs[i].getDisplayMessageBody();
                }
                String[] namePhoto = SMSUltils.getNamePhoto(context, number);
                String name = namePhoto[0];

                // An empty name means no contact name was found, so the notification title falls
                // back to the raw number.
                if (name.equals("")) {
                    name += number;
                }

                if (flagSaveSms) {
                    ContentValues values = new ContentValues();
                    values.put("address", number);
                    values.put("body", content);
                    // The stored date is the time this device received the message, not the
                    // sender's timestamp.
                    values.put("date", System.currentTimeMillis());
                    context.getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
                }

                // Initialising Realm here means the receiver does not rely on any earlier setup
                // before getDefaultInstance is called.
                Realm.init(context);
                Realm realm = Realm.getDefaultInstance();
                RealmResults<ContactEntity> realmResults = realm.where(ContactEntity.class).equalTo("phoneNumber", number).findAll();
                // The notification is posted only when no ContactEntity has exactly this number
                // string, so a differently formatted number counts as not found.
                if (realmResults.size() == 0) {
                    Notification.Builder notificationBuilder = new Notification.Builder(context)
                            .setContentText(content)
                            .setContentTitle(name + "")
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setStyle(new Notification.BigTextStyle().bigText(content));

                    if (ContextSessionData.getInstance().soundOn) {
                        Ultility.log("with sound_sound ...");
                        // The sound URI is built from the package name and the SOUND_TYPE entry
                        // chosen by soundIndex, so soundIndex must stay within SOUND_TYPE's
                        // bounds.
                        Uri alarmSound = Uri.parse("android.resource://" + context.getPackageName() + "/" + MySettingFragment.SOUND_TYPE[ContextSessionData.getInstance().soundIndex]);
                        notificationBuilder.setSound(alarmSound);
                    }

                    if (ContextSessionData.getInstance().vibrateOn) {
                        Ultility.log("with vibration ...");
                        // The pattern is a 1 s delay, then 1 s on, 1 s off, 1 s on and 1 s off,
                        // which gives two buzzes.
                        notificationBuilder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
                    }

                    NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
                    // Every notification uses the fixed id 1, so a new message replaces the
                    // previous notification instead of stacking.
                    notificationManagerCompat.notify(1, notificationBuilder.build());
                }
                // Realm is closed only after the query results have been used.
                realm.close();
                Ultility.log("SMS coming ...");
                EventBus.getDefault().post(new IncomingSmsMessageEvent());
            }
        }
    }

    public static class IncomingSmsMessageEvent {
    }
}
