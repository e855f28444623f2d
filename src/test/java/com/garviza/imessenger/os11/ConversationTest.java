package com.garviza.imessenger.os11;

import android.Manifest;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.Telephony;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garviza.imessenger.os11.activity.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import host.PhoneProviders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConversationTest extends PhoneTest {
    /**
     * Set by open on first use and reused, so every later open in the same test taps rows in that
     * same activity.
     */
    private MainActivity activity;

    @Test
    public void openingAThreadShowsItsBubblesMarksThemReadAndRestoresTheDraft() {
        PhoneProviders.addContact("Ann", "5550101", null);
        sms("inbox", "5550101", "Hello there", 30);
        sms("sent", "5550101", "Hi Ann", 20);
        sms("failed", "5550101", "Did not go", 10);
        sms("inbox", "5550101", "Newest", 5);
        sms("draft", "5550101", "Half written", 1);
        sms("inbox", "5550202", "Other thread", 2);
        // The bubble colours are set in the shared session data before the screen opens, so the
        // bubbles are built with them.
        ContextSessionData.getInstance().bubble_left_bg_color = 0xff112233;
        ContextSessionData.getInstance().bubble_right_bg_color = 0xff445566;
        ContextSessionData.getInstance().bubble_right_text_color = 0xff778899;
        // Row 1 is Ann's thread, as the sender check below confirms.
        View detail = open(1);

        assertEquals("Ann", ((TextView) activity.findViewById(R.id.tv_sender)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.message_detail_toolbar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.inbox_toolbar).getVisibility());
        List<View> bubbles = bubbles(detail);
        // Oldest first from the top. The draft is not shown as a bubble, and the other number's
        // message is left out.
        assertEquals(Arrays.asList("Hello there", "Hi Ann", "Did not go", "Newest"), texts(bubbles));
        View received = bubbles.get(0).findViewById(R.id.fl_message_container);
        View own = bubbles.get(1).findViewById(R.id.fl_message_container);
        // Received bubbles sit to the left of the user's own bubbles.
        assertTrue(received.getLeft() < own.getLeft() && received.getRight() < own.getRight());
        assertEquals(0xff112233, colour(bubbles.get(0)));
        assertEquals(0xff445566, colour(bubbles.get(1)));
        assertEquals(0xff778899, ((TextView) bubbles.get(1).findViewById(R.id.message_content)).getCurrentTextColor());
        // Only the failed row shows the resend icon.
        assertEquals(Arrays.asList(View.GONE, View.GONE, View.VISIBLE, View.GONE), resendIcons(bubbles));
        // Opening marks the unread inbox rows of this thread read, and only those.
        assertEquals(0, smsCount("read = 0 AND type = 1 AND address = ?", "5550101"));
        assertEquals(1, smsCount("read = 0 AND type = 1 AND address = ?", "5550202"));
        // The thread's draft body is put back into the input.
        assertEquals("Half written", input(detail).getText().toString());
    }

    @Test
    public void replyInAGroupGoesToEachNumberAndTheSentStatusReplacesThePlaceholder() throws Exception {
        // Creates the thread for the two numbers; the one incoming row inserted below makes it
        // appear in the inbox.
        long group = Telephony.Threads.getOrCreateThreadId(app, new HashSet<>(Arrays.asList("5550101", "5550303")));
        ContentValues values = new ContentValues();
        values.put("thread_id", group);
        values.put("address", "5550303");
        values.put("body", "Group hello");
        values.put("type", 1);
        app.getContentResolver().insert(Uri.parse("content://sms"), values);
        View detail = open(0);
        send(detail, "Meet at six");

        // One stored row for each member's number.
        waitFor(() -> smsCount("body = ? AND address IN (?, ?)", "Meet at six", "5550101", "5550303") == 2);
        waitFor(() -> radio().getLastSentMultipartTextMessageParams() != null);
        assertEquals("Meet at six", String.join("", radio().getLastSentMultipartTextMessageParams().getParts()));
        // The group thread also holds exactly one outbox row with the text: the placeholder
        // bubble.
        assertEquals(1, smsCount("thread_id = ? AND type = 4 AND body = ?", "" + group, "Meet at six"));
        assertEquals("", input(detail).getText().toString());
        List<View> bubbles = bubbles(detail);
        assertEquals(Arrays.asList("Group hello", "Meet at six"), texts(bubbles));
        assertEquals(View.GONE, bubbles.get(1).findViewById(R.id.imv_resend).getVisibility());

        // Plays the radio by firing the first part's sent PendingIntent with a generic failure.
        // The row becomes failed and the bubble's resend icon appears.
        radio().getLastSentMultipartTextMessageParams().getSentIntents().get(0).send(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        waitFor(() -> resendIcons(bubbles(detail)).equals(Arrays.asList(View.GONE, View.VISIBLE)));
        assertEquals(1, smsCount("type = 5 AND body = ?", "Meet at six"));
    }

    @Test
    public void sendDoesNothingWhenEmptyAsksWhenNotDefaultAndRefusesAnAttachment() throws Exception {
        sms("inbox", "5550101", "Hello", 5);
        View detail = open(0);
        // An empty input sends nothing and stores no row; the count stays at the one inbox
        // message.
        send(detail, "");
        idle(300);
        assertNull(radio().getLastSentMultipartTextMessageParams());
        assertEquals(1, smsCount(null));

        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
        send(detail, "Not yet");
        // When another package is the default SMS app, send asks to change the default instead of
        // sending.
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, shadowOf(activity).getNextStartedActivity().getAction());

        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        File picture = File.createTempFile("picture", ".png");
        // Three bytes are enough, since only a media-store entry is needed for the gallery to list
        // it.
        Files.write(picture.toPath(), new byte[]{1, 2, 3});
        PhoneProviders.addImage(picture.getPath());
        detail.findViewById(R.id.imv_camera).performClick();
        settle();
        View gallery = detail.findViewById(R.id.more_feature_view);
        // The gallery loads its items after opening, so the test waits for the first slot.
        waitFor(() -> gallery.findViewById(R.id.ll_item_gallery_top) != null);
        gallery.findViewById(R.id.ll_item_gallery_top).performClick();
        send(detail, "With a picture");
        // With a picture attached, send only shows this toast. Nothing goes out and no bubble is
        // added.
        assertEquals("Sending image will be available on next update ...", ShadowToast.getTextOfLatestToast());
        idle(300);
        assertNull(radio().getLastSentMultipartTextMessageParams());
        assertEquals(1, ((RecyclerView) detail.findViewById(R.id.rv_message_detail)).getAdapter().getItemCount());
    }

    @Test
    public void resendSendsTheFailedTextAgainAndReplacesItsRow() {
        Uri failed = sms("failed", "5550101", "Did not go", 10);
        sms("inbox", "5550101", "Newer", 5);
        View detail = open(0);
        bubbles(detail).get(0).findViewById(R.id.imv_resend).performClick();

        waitFor(() -> radio().getLastSentMultipartTextMessageParams() != null);
        assertEquals("5550101", radio().getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertEquals("Did not go", String.join("", radio().getLastSentMultipartTextMessageParams().getParts()));
        // The failed row is deleted once it is sent again.
        assertEquals(0, smsCount("_id = ?", failed.getLastPathSegment()));
        settle();
        List<View> bubbles = bubbles(detail);
        // The resent text moves below "Newer", with no resend icon.
        assertEquals(Arrays.asList("Newer", "Did not go"), texts(bubbles));
        assertEquals(Arrays.asList(View.GONE, View.GONE), resendIcons(bubbles));
    }

    @Test
    public void backSavesTheInputAsTheDraftAndAnEmptyInputClearsIt() {
        sms("inbox", "5550101", "Hello", 5);
        View detail = open(0);
        assertEquals("", input(detail).getText().toString());
        input(detail).setText("See you");
        activity.onBackPressed();
        settle();
        // Back stores the input as the thread's draft, a type 3 row.
        assertEquals(1, smsCount("type = 3 AND body = ?", "See you"));

        detail = open(0);
        assertEquals("See you", input(detail).getText().toString());
        input(detail).setText("");
        activity.onBackPressed();
        settle();
        // Leaving with an empty input deletes the draft row.
        assertEquals(0, smsCount("type = 3"));
    }

    @Test
    public void aStoredMessageReplacesThePlaceholderOnlyWithin1000Ms() throws Exception {
        sms("inbox", "5550101", "Hello", 5);
        View detail = open(0);
        input(detail).setText("On my way");
        // Brackets the click in time, so the stored rows below can be dated relative to it.
        long before = System.currentTimeMillis();
        detail.findViewById(R.id.imv_send_btn).performClick();
        long after = System.currentTimeMillis();
        settle();

        // A row dated 1200 ms before the click is more than 1000 ms away from the placeholder, so
        // its failure leaves the icon hidden. A row dated 800 ms before the click ended is within
        // 1000 ms, so its failure shows the icon on the placeholder.
        reportFailed(stored("On my way", before - 1200));
        assertEquals(View.GONE, (int) resendIcons(bubbles(detail)).get(1));
        reportFailed(stored("On my way", after - 800));
        assertEquals(View.VISIBLE, (int) resendIcons(bubbles(detail)).get(1));
    }

    @Test
    public void mmsRowsWithTextImageAndAudioPartsAreShown() throws Exception {
        Uri first = sms("inbox", "5550101", "Plain text", 30);
        long thread = threadOf(first);
        mms(thread, 20, "text/plain", "Just text", null);
        File picture = File.createTempFile("photo", ".png");
        Files.write(picture.toPath(), new byte[]{1, 2, 3});
        // An image part with a text caption; the bubble shows the caption.
        part(mms(thread, 20, "image/png", null, picture), "text/plain", "At the beach", null);
        File sound = File.createTempFile("voice", ".amr");
        Files.write(sound.toPath(), new byte[]{4, 5, 6});
        // Audio only, with no text, so its bubble shows an empty string.
        mms(thread, 10, "audio/amr", null, sound);
        View detail = open(0);

        List<String> texts = texts(bubbles(detail));
        assertEquals(4, texts.size());
        assertTrue(texts.containsAll(Arrays.asList("Plain text", "Just text", "At the beach", "")));
    }

    @Test
    public void smsAndMmsRowsAreShownInTheOrderTheyCame() {
        long thread = threadOf(sms("inbox", "5550101", "Older text", 30));
        mms(thread, 20, "text/plain", "Picture message", null);
        sms("inbox", "5550101", "Newer text", 10);
        // The MMS date is in seconds and the SMS dates are in milliseconds, yet the three rows
        // must still come out in time order.
        assertEquals(Arrays.asList("Older text", "Picture message", "Newer text"), texts(bubbles(open(0))));
    }

    @Test
    public void withoutReadPermissionTheThreadOpensEmptyAndTheSentStatusLeavesThePlaceholder() throws Exception {
        sms("inbox", "5550101", "Hidden", 5);
        launch();
        // Read permission is taken away only after the first launch.
        shadowOf(app).denyPermissions(Manifest.permission.READ_SMS);
        View detail = open(0);
        // With the thread unreadable, the title falls back to the bare number.
        assertEquals("5550101", ((TextView) activity.findViewById(R.id.tv_sender)).getText().toString());
        assertEquals(0, bubbles(detail).size());

        send(detail, "Still goes");
        waitFor(() -> radio().getLastSentMultipartTextMessageParams() != null);
        radio().getLastSentMultipartTextMessageParams().getSentIntents().get(0).send(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        waitFor(() -> smsCount("type = 5") == 1);
        settle();
        // Even after its row turns failed, the bubble stays the unsent placeholder with its resend
        // icon hidden, because the screen cannot read the row back.
        assertEquals(Arrays.asList("Still goes"), texts(bubbles(detail)));
        assertEquals(Arrays.asList(View.GONE), resendIcons(bubbles(detail)));
    }

    /** Launches the app unless it runs, taps the inbox row and returns the conversation's screen. */
    private View open(int row) {
        // Reuses the activity a test has already launched through controller, and launches one
        // only when none is running.
        if (activity == null) {
            activity = controller == null ? launch() : controller.get();
        }
        return openThread(activity, row);
    }

    private static EditText input(View detail) {
        return detail.findViewById(R.id.edt_message_input);
    }

    private static void send(View detail, String text) {
        input(detail).setText(text);
        detail.findViewById(R.id.imv_send_btn).performClick();
        settle();
    }

    /** The conversation's rows from top to bottom. */
    private static List<View> bubbles(View detail) {
        RecyclerView list = detail.findViewById(R.id.rv_message_detail);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        // Sorted by Y, so the list reads top to bottom whatever order the children are held in.
        rows.sort(Comparator.comparingDouble(View::getY));
        return rows;
    }

    private static List<String> texts(List<View> bubbles) {
        List<String> texts = new ArrayList<>();
        for (View bubble : bubbles) {
            texts.add(((TextView) bubble.findViewById(R.id.message_content)).getText().toString());
        }
        return texts;
    }

    private static List<Integer> resendIcons(List<View> bubbles) {
        List<Integer> icons = new ArrayList<>();
        for (View bubble : bubbles) {
            icons.add(bubble.findViewById(R.id.imv_resend).getVisibility());
        }
        return icons;
    }

    private static int colour(View bubble) {
        // The fill of the bubble's rounded background, which carries the session's bubble colour.
        return ((GradientDrawable) bubble.findViewById(R.id.ll_message_container).getBackground()).getColor().getDefaultColor();
    }

    private ShadowSmsManager radio() {
        return shadowOf(SmsManager.getDefault());
    }

    private int smsCount(String where, String... args) {
        return count("content://sms", where, args);
    }

    private long threadOf(Uri message) {
        try (Cursor cursor = app.getContentResolver().query(message, new String[]{"thread_id"}, null, null, null)) {
            // The uri must name an existing row; on an empty cursor, moveToFirst is false and
            // getLong throws.
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }

    /** A sent message in the outbox, dated at date. */
    private Uri stored(String body, long date) {
        ContentValues values = new ContentValues();
        values.put("address", "5550101");
        values.put("body", body);
        values.put("date", date);
        // Goes in through the outbox uri. The date is in milliseconds, unlike the MMS date.
        return app.getContentResolver().insert(Uri.parse("content://sms/outbox"), values);
    }

    /** Plays the radio: the message at uri failed, reported through the sent-status receiver. */
    private void reportFailed(Uri message) throws Exception {
        // Built like the sent-status intent, with the row's uri in message_uri.
        // SmsSendStatusReceiver parses that uri back to the id it posts.
        Intent status = new Intent("com.i.message_sound.ip.sms_status").putExtra("message_uri", message.toString());
        PendingIntent.getBroadcast(app, Integer.parseInt(message.getLastPathSegment()), status, PendingIntent.FLAG_IMMUTABLE)
                .send(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        // The receiver's update turns the row into a failed row; the test waits for that before
        // letting the screen settle.
        waitFor(() -> smsCount("_id = ? AND type = 5", message.getLastPathSegment()) == 1);
        settle();
    }

    /** A received MMS in the thread with one part; its date is in seconds, as the phone keeps it. */
    private long mms(long thread, int minutesAgo, String contentType, String text, File data) {
        ContentValues values = new ContentValues();
        values.put("thread_id", thread);
        // Converted to seconds: 20 minutes ago is now minus 1,200,000 ms, divided by 1000.
        values.put("date", (System.currentTimeMillis() - minutesAgo * 60000L) / 1000);
        values.put("m_type", 132);
        // The new row's id is the last segment of the returned uri.
        long id = Long.parseLong(app.getContentResolver().insert(Uri.parse("content://mms/inbox"), values).getLastPathSegment());
        part(id, contentType, text, data);
        return id;
    }

    private void part(long mms, String contentType, String text, File data) {
        ContentValues values = new ContentValues();
        values.put("ct", contentType);
        values.put("text", text);
        // Media parts point at their file through _data; text parts leave it null.
        values.put("_data", data == null ? null : data.getPath());
        app.getContentResolver().insert(Uri.parse("content://mms/" + mms + "/part"), values);
    }
}
