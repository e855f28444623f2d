/*
 * Robolectric checks of what MainActivity does as it starts, using PhoneTest's sms, launch,
 * shownTexts and settle: the order of the inbox list, which bars and panels show, the
 * read-permission request and the load once it is granted, and the requests to become the default
 * SMS app, at launch and from a fragment.
 */
package com.garviza.imessenger.os11;

import android.Manifest;
import android.content.Intent;
import android.provider.Telephony;
import android.view.View;

import com.garviza.imessenger.os11.activity.MainActivity;
import com.garviza.imessenger.os11.smsUltils.SMSUltils;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTelephony;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends PhoneTest {

    @Test
    public void opensTheInboxWithTheComposePanelParkedAndTheBottomBarHidden() {
        sms("inbox", "5550101", "Older text", 5);
        sms("inbox", "5550202", "Newer text", 1);
        MainActivity activity = launch();

        List<String> texts = shownTexts(activity);
        // The index is checked for -1 first because a missing "Newer text" gives -1, which is
        // below any index of "Older text" and would pass the comparison alone.
        assertTrue(texts.indexOf("Newer text") >= 0 && texts.indexOf("Newer text") < texts.indexOf("Older text"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.inbox_toolbar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.message_detail_toolbar).getVisibility());
        assertEquals(View.GONE, activity.bottom_view.getVisibility());
        assertFalse(texts.contains("Cancel"));
        // The compose panel counts as parked when its root view's top is at or below the display
        // height in pixels, which puts it wholly off the bottom of the screen.
        assertTrue(activity.newMessageFragment.rootView.getY() >= activity.getResources().getDisplayMetrics().heightPixels);
        assertFalse(activity.newMessageFragment.isShow());
    }

    @Test
    public void withoutReadPermissionAsksForItShowsNothingAndLoadsAfterTheGrant() {
        sms("inbox", "5550101", "Hidden until granted", 1);
        // Both permissions are denied before launch, so the activity's request is captured on its
        // shadow instead of being answered by a dialog.
        shadowOf(app).denyPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS);
        MainActivity activity = launch();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(SMSUltils.SMS_PERMISSION_REQUEST_CODE, request.requestCode);
        assertTrue(activity.arrConversation.isEmpty());
        assertFalse(shownTexts(activity).contains("Hidden until granted"));

        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS);
        // The captured code and permissions are fed back with two results of 0,
        // PERMISSION_GRANTED, which runs the activity's own handler as a real grant would; settle
        // runs before the check.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, 0});
        settle();
        assertTrue(shownTexts(activity).contains("Hidden until granted"));
    }

    @Test
    public void askingFromAFragmentWaitsForTheAnswerWithItsRequestCode() {
        MainActivity activity = launch();
        // With another package as the default, the app is not the default SMS app, so the call
        // below is expected to start a request.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
        SMSUltils.askForDefaultSmsApp(activity.newMessageFragment, 7);
        // the support library puts the fragment's index above the low 16 bits
        assertEquals(7, shadowOf(activity).getNextStartedActivityForResult().requestCode & 0xffff);
    }

    @Test
    public void asksToBecomeTheDefaultSmsAppWhenItIsNot() {
        // This is set before launch, so the request found below comes from start-up itself.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
        MainActivity activity = launch();

        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, asked.getAction());
        assertEquals(app.getPackageName(), asked.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
    }
}
