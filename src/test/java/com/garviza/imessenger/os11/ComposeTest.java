package com.garviza.imessenger.os11;

import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.android.ex.chips.RecipientEditTextView;
import com.garviza.imessenger.os11.activity.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import host.PhoneProviders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ComposeTest extends PhoneTest {

    @Test
    public void chipsFromASuggestionAndATypedNumberGetOneSmsEachAndTheGroupRow() {
        PhoneProviders.addContact("Anna Lee", "5550101", null);
        PhoneProviders.addContact("Bob Stone", "5550202", null);
        MainActivity activity = openCompose();
        RecipientEditTextView contact = activity.findViewById(R.id.edt_contact);

        type(contact, "Bob");
        waitFor(contact::isPopupShowing);
        ListView suggestions = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        // Only Bob Stone matches "Bob", so the list has a single entry.
        assertEquals(1, suggestions.getCount());
        suggestions.performItemClick(suggestions.getChildAt(0), 0, suggestions.getItemIdAtPosition(0));
        type(contact, "555 0303");
        contact.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // The first chip comes from the suggestion and the second from the typed number, which
        // Enter turns into a chip.
        assertEquals(2, contact.getRecipients().length);
        assertEquals("Bob Stone", contact.getRecipients()[0].getEntry().getDisplayName());

        ((EditText) activity.findViewById(R.id.edt_message_input)).setText("See you at noon");
        activity.findViewById(R.id.imv_send_btn).performClick();
        // Passes only once both the three stored rows and the radio send are present, since they
        // may arrive at different times.
        waitFor(() -> sentRows().size() == 3 && shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams() != null);
        // Only the addresses are compared: one per chip, plus a row whose address is null, the
        // group row the test name refers to.
        assertEquals(new HashSet<>(Arrays.asList("5550202", "5550303", null)), new HashSet<>(sentRows()));
        ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        // The last multipart send went to one of the stored addresses, and its parts joined
        // together rebuild the whole text.
        assertTrue(sentRows().contains(sent.getDestinationAddress()));
        assertEquals("See you at noon", String.join("", sent.getParts()));
        settle();
        // A successful send closes the panel.
        assertFalse(activity.newMessageFragment.isShow());
    }

    @Test
    public void noRecipientToastsAndCancelAndBackCloseThePanel() {
        MainActivity activity = openCompose();
        ((EditText) activity.findViewById(R.id.edt_message_input)).setText("Nobody gets this");
        activity.findViewById(R.id.imv_send_btn).performClick();
        assertEquals("No recipient ...", ShadowToast.getTextOfLatestToast());
        settle();
        // With no recipient, nothing is stored or sent.
        assertTrue(sentRows().isEmpty());
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());

        activity.findViewById(R.id.tv_cancel).performClick();
        settle();
        assertFalse(activity.newMessageFragment.isShow());
        // "Closed" means slid down to at least the screen height, not merely hidden.
        assertTrue(activity.newMessageFragment.rootView.getY() >= activity.getResources().getDisplayMetrics().heightPixels);

        activity.findViewById(R.id.imv_new_message).performClick();
        settle();
        // Reopening after cancel shows an empty input.
        assertEquals("", ((EditText) activity.findViewById(R.id.edt_message_input)).getText().toString());
        activity.onBackPressed();
        settle();
        assertFalse(activity.newMessageFragment.isShow());
        // Back closes the panel but leaves the activity running.
        assertFalse(activity.isFinishing());
    }

    /**
     * Launches the inbox, shows and focuses its window as the phone does (Robolectric leaves it
     * hidden, and the suggestion list only drops down on a shown, focused window) and slides up
     * the compose panel.
     */
    private MainActivity openCompose() {
        MainActivity activity = launch();
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        controller.windowFocusChanged(true);
        activity.findViewById(R.id.imv_new_message).performClick();
        settle();
        assertTrue(activity.newMessageFragment.isShow());
        // "Open" means slid fully up to Y 0.
        assertEquals(0f, activity.newMessageFragment.rootView.getY(), 0f);
        return activity;
    }

    /** Types the text a key at a time at the cursor, as the keyboard does. */
    private static void type(EditText field, String text) {
        for (char key : text.toCharArray()) {
            // Inserting one character at a time at the cursor gives text watchers one change per
            // key, the same as typing.
            field.getText().insert(field.getSelectionStart(), String.valueOf(key));
        }
        settle();
    }

    /** The addresses of the phone's SMS rows. */
    private List<String> sentRows() {
        List<String> addresses = new ArrayList<>();
        try (Cursor rows = app.getContentResolver().query(Uri.parse("content://sms"), new String[]{"address"}, null, null, null)) {
            while (rows.moveToNext()) {
                addresses.add(rows.getString(0));
            }
        }
        return addresses;
    }
}
