/*
 * Robolectric tests of the conversation list on the main screen, run against SMS rows that the
 * base class puts into the provider before launch. They cover ordering and paging ten threads at a
 * time, the labels built from contacts and recipient ids, refresh on resume, permission requests,
 * edit mode and swipe-to-clear. Each test seeds messages first, launches the activity, then drives
 * the UI and lets queued work run with settle(). It checks both the activity's loaded list and the
 * provider's stored rows.
 */
package com.garviza.imessenger.os11;

import android.Manifest;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garviza.imessenger.os11.activity.MainActivity;
import com.garviza.imessenger.os11.entity.ItemThreadMessage;
import com.garviza.imessenger.os11.smsUltils.SMSUltils;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import host.PhoneProviders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InboxTest extends PhoneTest {

    @Test
    public void showsThreadsNewestFirstTenAPageWithLabelsAndUnreadInBold() {
        // Text 0 is stored with offset 1, which matches the "1 minute ago" label asserted below.
        // The message to Ann uses offset 0, so her thread is the newest of the twelve.
        threads(11);
        PhoneProviders.addContact("Ann", "5550101", null);
        sms("sent", "5550101", "Sent to Ann", 0);
        MainActivity activity = launch();

        // Only the first page of ten threads is loaded. The adapter reports one row more than
        // that, so it holds an extra row beyond the ten threads.
        assertEquals(10, activity.arrConversation.size());
        assertEquals(11, list(activity).getAdapter().getItemCount());
        View ann = row(activity, "Ann");
        assertEquals("Sent to Ann", text(ann, R.id.tv_message_content));
        assertFalse(bold(ann));
        View unread = row(activity, "5551000");
        assertEquals("Text 0", text(unread, R.id.tv_message_content));
        assertEquals("1 minute ago", text(unread, R.id.tv_receive_time));
        assertTrue(bold(unread));
        assertEquals(Color.parseColor("#007aff"), ((TextView) unread.findViewById(R.id.tv_receive_time)).getCurrentTextColor());

        // Once all twelve threads are loaded, the list and the adapter agree, with no extra row.
        // Text 10 is the oldest message (offset 11), so it can only come from the second page.
        scrollToEnd(activity);
        assertEquals(12, activity.arrConversation.size());
        assertEquals(12, list(activity).getAdapter().getItemCount());
        assertTrue(shownTexts(activity).contains("Text 10"));
    }

    @Test
    public void pagingEndsOnAShortPageOrAnEmptyOneWithoutRepeatingRows() {
        // Twenty threads make exactly two full pages, so paging has to stop on an empty third
        // page. After relaunching with 25 threads it has to stop on a short page of five.
        // Comparing against the exact list in both runs proves that no row appears twice.
        threads(20);
        MainActivity activity = launch();
        scrollToEnd(activity);
        assertEquals(texts(20), bodies(activity));
        assertEquals(20, list(activity).getAdapter().getItemCount());

        controller.pause().stop().destroy();
        for (int i = 20; i < 25; i++) {
            sms("inbox", "555" + (1000 + i), "Text " + i, i + 1);
        }
        activity = launch();
        scrollToEnd(activity);
        assertEquals(texts(25), bodies(activity));
        assertEquals(25, list(activity).getAdapter().getItemCount());
    }

    @Test
    public void labelsNameNumberOrAnonymousAndJoinsSeveral() {
        PhoneProviders.addContact("Ann", "5550101", null);
        sms("inbox", "5550101", "To Ann", 4);
        sms("inbox", "5550303", "To a number", 3);
        // 1 is the canonical address of 5550101; 98 and 99 have none
        insert("content://sms/inbox?recipient=1&recipient=99", "To a group", 2);
        insert("content://sms/inbox?recipient=98", "To nobody", 1);
        MainActivity activity = launch();

        assertEquals("To Ann", text(row(activity, "Ann"), R.id.tv_message_content));
        assertEquals("To a number", text(row(activity, "5550303"), R.id.tv_message_content));
        assertEquals("To a group", text(row(activity, "Ann & Anonymous2"), R.id.tv_message_content));
        assertEquals("To nobody", text(row(activity, "Anonymous"), R.id.tv_message_content));
    }

    @Test
    public void refreshOnResumeChangesInPlaceMovesToTopAndAddsNewThreadsOnTop() {
        // A, B and C are 1, 2 and 3 minutes old. Afterwards A is marked read, C's thread gets a
        // new newest message, and D starts a new thread. The expected order D, C again, A, B shows
        // that C's row moved to the top, D was added there too, and A changed in place.
        sms("inbox", "5550001", "A", 1);
        sms("inbox", "5550002", "B", 2);
        sms("inbox", "5550003", "C", 3);
        MainActivity activity = launch();
        assertEquals(Arrays.asList("A", "B", "C"), bodies(activity));

        ContentValues read = new ContentValues();
        read.put("read", 1);
        app.getContentResolver().update(Uri.parse("content://sms"), read, "address = ?", new String[]{"5550001"});
        sms("inbox", "5550003", "C again", 0);
        sms("inbox", "5550004", "D", 0);
        controller.pause().resume();
        settle();

        assertEquals(Arrays.asList("D", "C again", "A", "B"), bodies(activity));
        assertFalse(bold(row(activity, "5550001")));
    }

    @Test
    public void withoutPermissionRefreshAndNextPageAskForIt() {
        threads(12);
        MainActivity activity = launch();
        // Permission is denied only after the first page has loaded. The refresh on resume and the
        // scroll for the next page should each raise a new request and leave the ten loaded rows
        // untouched.
        shadowOf(app).denyPermissions(Manifest.permission.READ_SMS);

        controller.pause().resume();
        settle();
        ShadowActivity.PermissionsRequest refresh = shadowOf(activity).getLastRequestedPermission();
        assertEquals(SMSUltils.SMS_PERMISSION_REQUEST_CODE, refresh.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.READ_SMS), Arrays.asList(refresh.requestedPermissions));
        assertEquals(10, activity.arrConversation.size());

        scrollToEnd(activity);
        // assertNotSame shows that the scroll made a second request object and did not just leave
        // the earlier one in place.
        assertNotSame(refresh, shadowOf(activity).getLastRequestedPermission());
        assertEquals(10, activity.arrConversation.size());
    }

    @Test
    public void editModeMarksRowsReadsAndDeletesThemAndDoneLeavesIt() {
        sms("inbox", "5550001", "A", 1);
        sms("inbox", "5550002", "B", 2);
        sms("inbox", "5550003", "C", 3);
        MainActivity activity = launch();

        edit(activity);
        assertEquals(View.VISIBLE, activity.bottom_view.getVisibility());
        assertEquals(View.VISIBLE, row(activity, "5550001").findViewById(R.id.imv_checked).getVisibility());
        // The second thread is tapped twice, so it ends up unmarked. Only A is marked, and the
        // bar's label reads "Read" while a selection exists.
        row(activity, "5550001").performClick();
        row(activity, "5550002").performClick();
        row(activity, "5550002").performClick();
        assertEquals("Read", text(activity.bottom_view, R.id.tv_read));
        activity.findViewById(R.id.tv_read).performClick();
        settle();
        assertFalse(bold(row(activity, "5550001")));
        assertTrue(bold(row(activity, "5550002")));
        // B and C are still unread, which leaves two unread inbox rows. Running the action also
        // closes edit mode.
        assertEquals(2, count("content://sms/inbox", "read = ?", "0"));
        assertEquals(View.GONE, activity.bottom_view.getVisibility());

        edit(activity);
        row(activity, "5550003").performClick();
        activity.findViewById(R.id.tv_delete_all).performClick();
        settle();
        assertEquals(Arrays.asList("A", "B"), bodies(activity));
        assertNull(row(activity, "5550003"));
        assertEquals(2, count("content://sms", null));
        // With nothing marked after the delete, the same button reads "Read All" and marks every
        // inbox row as read.
        assertEquals("Read All", text(activity.bottom_view, R.id.tv_read));
        activity.findViewById(R.id.tv_read).performClick();
        settle();
        assertEquals(0, count("content://sms/inbox", "read = ?", "0"));

        edit(activity);
        activity.findViewById(R.id.tv_edit_done).performClick();
        settle();
        assertEquals(View.GONE, activity.bottom_view.getVisibility());
        assertEquals(View.GONE, row(activity, "5550001").findViewById(R.id.imv_checked).getVisibility());
    }

    @Test
    public void deleteSkipsAMarkedThreadThatAReloadLeftOut() {
        // All twelve threads are loaded, then 5551011 is marked; it is the oldest and sits on the
        // second page. The granted-permission callback reloads only the first page of ten, which
        // leaves out the marked thread. Delete must then remove nothing, so all 12 messages stay,
        // and the selection is cleared, as the "Read All" label shows.
        threads(12);
        MainActivity activity = launch();
        scrollToEnd(activity);
        edit(activity);
        row(activity, "5551011").performClick();
        activity.onRequestPermissionsResult(SMSUltils.SMS_PERMISSION_REQUEST_CODE,
                new String[]{Manifest.permission.READ_SMS}, new int[]{PackageManager.PERMISSION_GRANTED});
        settle();
        assertEquals(10, activity.arrConversation.size());
        activity.findViewById(R.id.tv_delete_all).performClick();
        settle();
        assertEquals(12, count("content://sms", null));
        assertEquals("Read All", text(activity.bottom_view, R.id.tv_read));
    }

    @Test
    public void swipingARowOpenAndClearDeletesTheThread() {
        sms("inbox", "5550001", "A", 1);
        sms("inbox", "5550002", "B", 2);
        MainActivity activity = launch();

        View row = row(activity, "5550001");
        assertFalse(shownTexts(activity).contains("Clear"));
        // The "Clear" button is not among the shown texts until the row has been swiped open.
        swipeLeft(activity, row);
        settle();
        assertTrue(shownTexts(activity).contains("Clear"));
        row.findViewById(R.id.tv_clear).performClick();
        settle();
        assertEquals(Arrays.asList("B"), bodies(activity));
        assertNull(row(activity, "5550001"));
        assertEquals(1, count("content://sms", null));
    }

    @Test
    public void aThreadWithoutRecipientsIsListedWithTheOthers() {
        sms("inbox", "5550101", "To Ann", 2);
        insert("content://sms/inbox", "To no one", 1);
        assertEquals(Arrays.asList("To no one", "To Ann"), bodies(launch()));
    }

    @Test
    public void aReadLeavesNoIdleThreadBehind() throws Exception {
        // The set of live threads is captured before the read. Any thread that is still alive
        // after waiting past the keep-alive time would be missing from this snapshot.
        Set<Thread> threads = new HashSet<>(Thread.getAllStackTraces().keySet());
        SMSUltils.readSMSThread(app, null);
        settle();
        idle(11000); // the pool's keep-alive is 10 s
        assertTrue(threads.containsAll(Thread.getAllStackTraces().keySet()));
    }

    @Test
    public void aQuickSecondTapOnClearDoesNothing() {
        sms("inbox", "5550001", "A", 1);
        sms("inbox", "5550002", "B", 2);
        MainActivity activity = launch();
        View row = row(activity, "5550001");
        swipeLeft(activity, row);
        settle();
        // Two taps in a row, with no settle() between them, must delete only A's thread.
        row.findViewById(R.id.tv_clear).performClick();
        row.findViewById(R.id.tv_clear).performClick();
        settle();
        assertEquals(Arrays.asList("B"), bodies(activity));
    }

    @Test
    public void aRowWithoutAPhotoShowsNoOtherContactsPhoto() throws Exception {
        PhoneProviders.addContact("Ann", "5550101", photo());
        sms("inbox", "5550101", "From Ann", 1);
        sms("inbox", "5550002", "B", 2);
        MainActivity activity = launch();
        // Ann's row, which shows her photo, is cleared before a new thread arrives. The row for
        // 5550003 may then be bound into a view that showed her photo, and the width check makes
        // sure that photo did not carry over.
        View ann = row(activity, "Ann");
        swipeLeft(activity, ann);
        settle();
        ann.findViewById(R.id.tv_clear).performClick();
        settle();
        sms("inbox", "5550003", "C", 0);
        controller.pause().resume();
        settle();
        assertEquals(44, ((ImageView) row(activity, "5550003").findViewById(R.id.imv_avatar)).getDrawable().getIntrinsicWidth());
    }

    /** A finger drawn from x 300 to x 100 across the row. */
    private static void swipeLeft(MainActivity activity, View row) {
        int[] at = new int[2];
        row.getLocationInWindow(at);
        // The gesture runs along the row's vertical centre in window coordinates, so the touch
        // lands on this row.
        float y = at[1] + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 300, y, 0));
        // There are ten moves, 10 ms apart, each 20 px further left, ending at x 100 at 100 ms.
        // The up event at 110 ms finishes the drag.
        for (int i = 1; i <= 10; i++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, 300 - 20 * i, y, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, 100, y, 0));
    }

    private void threads(int count) {
        for (int i = 0; i < count; i++) {
            // Each thread gets its own address from 5551000 upward and a text "Text i" with offset
            // i + 1. Text 0 is therefore the newest and each higher index is older.
            sms("inbox", "555" + (1000 + i), "Text " + i, i + 1);
        }
    }

    private void insert(String uri, String body, int minutesAgo) {
        ContentValues values = new ContentValues();
        values.put("body", body);
        // The date is set directly in milliseconds before now. The long multiplier keeps large
        // minute counts from overflowing int.
        values.put("date", System.currentTimeMillis() - minutesAgo * 60000L);
        // The uri can carry recipient query parameters, which sms() cannot set.
        app.getContentResolver().insert(Uri.parse(uri), values);
    }

    private static void edit(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the bar hides itself 500 ms after start
        // edit() runs again after each action in a test because those actions leave edit mode.
        activity.findViewById(R.id.tv_edit).performClick();
        settle();
    }

    private static List<String> texts(int count) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            texts.add("Text " + i);
        }
        return texts;
    }

    private static List<String> bodies(MainActivity activity) {
        List<String> bodies = new ArrayList<>();
        for (ItemThreadMessage thread : activity.arrConversation) {
            bodies.add(thread.body);
        }
        return bodies;
    }

    private static RecyclerView list(MainActivity activity) {
        return activity.findViewById(R.id.rv_sms);
    }

    private static void scrollToEnd(MainActivity activity) {
        for (int i = 0; i < 4; i++) {
            // Each pass scrolls to the current last position and settles so that the next page can
            // load. A new page moves the last position, which is why the step is repeated four
            // times.
            list(activity).scrollToPosition(list(activity).getAdapter().getItemCount() - 1);
            settle();
        }
    }

    /** The shown row whose label is the given one. */
    private static View row(MainActivity activity, String label) {
        RecyclerView list = list(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Only rows whose conversation container is visible count. Rows that are not shown
            // yield null, which the delete tests assert.
            if (row.findViewById(R.id.ll_conversation_container).getVisibility() == View.VISIBLE
                    && label.equals(text(row, R.id.tv_sender))) {
                return row;
            }
        }
        return null;
    }

    private static boolean bold(View row) {
        Typeface typeface = ((TextView) row.findViewById(R.id.tv_message_content)).getTypeface();
        // A null typeface counts as not bold.
        return typeface != null && typeface.getStyle() == Typeface.BOLD;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
