/*
 * Tests how the app handles incoming SMS and MMS broadcasts under Robolectric. Each test builds
 * 3gpp SMS-DELIVER PDUs in code and sends them as the SMS_DELIVER broadcast. It then checks the
 * provider rows, the notifications posted and the text shown in the inbox list and the open
 * conversation. Behaviour also depends on settings in ContextSessionData, do-not-disturb flags
 * stored in Realm, and whether this app is the default SMS package.
 */
package com.garviza.imessenger.os11;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.garviza.imessenger.os11.activity.MainActivity;
import com.garviza.imessenger.os11.entity.ContactEntity;
import com.garviza.imessenger.os11.fragment.setting.MySettingFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowTelephony;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import host.PhoneProviders;
import io.realm.Realm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class IncomingTest extends PhoneTest {

    @Test
    public void anIncomingSmsIsStoredNotifiedAndShownInTheInboxAndTheOpenConversation() {
        PhoneProviders.addContact("Ann", "5550101", null);
        // Ann's thread (offset 4) is newer than 5550202's (offset 5), so position 0 opened below
        // is Ann's conversation.
        sms("inbox", "5550101", "Earlier", 4);
        sms("inbox", "5550202", "Other", 5);
        // Sound index 2 has to appear in the notification as the resource uri built from
        // SOUND_TYPE[2].
        ContextSessionData.getInstance().soundIndex = 2;
        MainActivity activity = launch();
        RecyclerView inbox = activity.findViewById(R.id.rv_sms);
        openThread(activity, 0);

        // The two parts go out as two PDUs in one broadcast. The notification and the conversation
        // must show them joined as "Are you there?".
        deliver("5550101", "Are you ", "there?");
        Notification notification = notifications().get(0);
        assertEquals("Ann", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Are you there?", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/" + MySettingFragment.SOUND_TYPE[2]), notification.sound);
        assertArrayEquals(new long[]{1000, 1000, 1000, 1000, 1000}, notification.vibrate);
        assertTrue(shows(activity.messageDetailFragment.getView(), "Are you there?"));

        deliver("5550303", "Hi");
        // The sender is not a contact, so the title is the bare number.
        assertEquals("5550303", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        // Both received messages are stored in the inbox, and both show up in the list.
        assertEquals(2, count("content://sms/inbox", "body IN (?, ?)", "Are you there?", "Hi"));
        assertTrue(shows(inbox, "Hi") && shows(inbox, "Are you there?"));
    }

    @Test
    public void aDoNotDisturbNumberIsStoredSilentlyAndWithoutTheDefaultRoleNothingIsStored() {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        ContactEntity quiet = realm.createObject(ContactEntity.class);
        quiet.phoneNumber = "5550101";
        quiet.isDND = true;
        realm.commitTransaction();
        sms("inbox", "5550202", "Earlier", 5);
        MainActivity activity = launch();

        // A contact flagged isDND still gets its message stored and listed, but no notification is
        // posted.
        deliver("5550101", "Quiet");
        assertTrue(notifications().isEmpty());
        assertEquals(1, count("content://sms/inbox", "body = ?", "Quiet"));
        assertTrue(shows(activity.findViewById(R.id.rv_sms), "Quiet"));

        // With another package set as the default SMS app, the message is notified but not stored.
        // Sound and vibration being off leaves both fields null on the notification.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
        ContextSessionData.getInstance().soundOn = false;
        ContextSessionData.getInstance().vibrateOn = false;
        deliver("5550202", "Loud");
        Notification notification = notifications().get(0);
        assertEquals("Loud", notification.extras.getString(Notification.EXTRA_TEXT));
        assertNull(notification.sound);
        assertNull(notification.vibrate);
        assertEquals(0, count("content://sms", "body = ?", "Loud"));
    }

    @Test
    public void anIncomingMmsBroadcastIsAcceptedAndChangesNothing() {
        Intent mms = new Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION)
                .setType("application/vnd.wap.mms-message").putExtra("data", new byte[]{(byte) 0x8c, (byte) 0x82});
        // The receiver must exist for the WAP push intent. After it is delivered, neither the MMS
        // nor the SMS provider gains rows, and no notification is posted.
        assertTrue(shadowOf(app).hasReceiverForIntent(mms));
        app.sendBroadcast(mms);
        settle();
        assertEquals(0, count("content://mms", null) + count("content://sms", null));
        assertTrue(notifications().isEmpty());
    }

    /** The phone's SMS_DELIVER broadcast from number, one PDU per part. */
    private void deliver(String number, String... parts) {
        // One PDU is built per part, and all of them go in a single broadcast.
        byte[][] pdus = new byte[parts.length][];
        for (int i = 0; i < parts.length; i++) {
            pdus[i] = deliverPdu(number, parts[i]);
        }
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION).putExtra("pdus", pdus).putExtra("format", "3gpp"));
        settle();
    }

    /** A 3gpp SMS-DELIVER PDU (3GPP TS 23.040) from number, its text in UCS-2. */
    private static byte[] deliverPdu(String number, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0); // no service centre address
        pdu.write(0x04); // SMS-DELIVER, no more messages to send
        pdu.write(number.length()); // originator: digit count, type, digits as swapped nibbles
        pdu.write(0x81);
        // An odd-length number is padded with F. "5550101" becomes "5550101F", and its pairs are
        // written with nibbles swapped as 0x55, 0x05, 0x01 and 0xF1. The count written above stays
        // at the 7 real digits.
        String digits = number.length() % 2 == 0 ? number : number + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        pdu.write(0); // protocol
        pdu.write(0x08); // UCS-2
        pdu.write(new byte[]{0x42, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00}, 0, 7); // service centre time
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // The length is the UCS-2 byte count, two per character: "Hi" gives 4. Since it is written
        // as one byte, a text fits only up to 127 characters.
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        return pdu.toByteArray();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static boolean shows(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // A view matches when its text contains the given text, so a longer message can also
        // match.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }
}
