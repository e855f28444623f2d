/*
 * Robolectric tests of the profile screen opened from a conversation's info icon, seeding contacts
 * through PhoneProviders and messages through PhoneTest's sms helper. openProfile launches the
 * app, opens inbox row 0 and taps the info icon, so each test gives the conversation under test
 * the newest message. It then clears the recorded intents, so each later click's intent is read on
 * its own. The tests check the intents sent by the call and contact rows, the permission request
 * when CALL_PHONE is denied, and the do-not-disturb record kept in Realm. They also check the
 * avatar photo. dndSwitch tells the switch's state by the drawable resource it was built from.
 */
package com.garviza.imessenger.os11;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garviza.imessenger.os11.activity.MainActivity;
import com.garviza.imessenger.os11.entity.ContactEntity;
import com.garviza.imessenger.os11.smsUltils.PhoneCallUltils;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import host.PhoneProviders;
import io.realm.Realm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends PhoneTest {
    /**
     * Set by openProfile so the test bodies can read started intents and permission requests off
     * its shadow.
     */
    private MainActivity activity;

    @Test
    public void theInfoIconOpensTheProfileThatCallsEditsTheContactAndStoresDoNotDisturb() {
        // Bob Ray's number has no message and 5550202 has no contact; Ann Lee's message, one
        // minute old against five, puts her thread at row 0.
        PhoneProviders.addContact("Bob Ray", "5550303", null);
        PhoneProviders.addContact("Ann Lee", "5550101", null);
        sms("inbox", "5550101", "Hello", 1);
        sms("inbox", "5550202", "Other", 5);
        View profile = openProfile();

        assertEquals("Ann Lee", ((TextView) profile.findViewById(R.id.tv_name)).getText().toString());
        assertNotNull(((ImageView) profile.findViewById(R.id.imv_avatar)).getDrawable());
        // Both location rows are expected dimmed to half opacity and disabled; the delta of 0
        // demands exactly 0.5.
        for (int row : new int[]{R.id.tv_send_current_location, R.id.tv_share_my_location}) {
            assertEquals(0.5f, profile.findViewById(row).getAlpha(), 0f);
            assertFalse(profile.findViewById(row).isEnabled());
        }
        profile.findViewById(R.id.imv_call).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5550101", call.getDataString());
        profile.findViewById(R.id.ll_info).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        // Ann Lee is the second contact added here, and the expected edit target is the lookup URI
        // with id 2 and her number as the lookup key.
        assertEquals(ContactsContract.Contacts.getLookupUri(2, "5550101"), edit.getData());

        // The switch image flips at once on tap; tapping done then closes the profile, after which
        // Realm must hold exactly one record for the number, with the flag set and the contact's
        // name.
        profile.findViewById(R.id.ll_do_not_disturb).performClick();
        assertEquals(R.drawable.switch_on, dndSwitch(profile));
        profile.findViewById(R.id.imv_done).performClick();
        settle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ProfileDetailFragment"));
        // This query result is kept and checked again at the end, where turning the switch off
        // must leave it empty, so switching off removes the record rather than storing the flag as
        // false.
        List<ContactEntity> stored = Realm.getDefaultInstance().where(ContactEntity.class).equalTo("phoneNumber", "5550101").findAll();
        assertEquals(1, stored.size());
        assertTrue(stored.get(0).isDND);
        assertEquals("Ann Lee", stored.get(0).phoneName);

        // Reopening the profile reads the stored record back, so the switch starts in the on
        // position.
        activity.findViewById(R.id.imv_info).performClick();
        settle();
        profile = activity.getSupportFragmentManager().findFragmentByTag("ProfileDetailFragment").getView();
        assertEquals(R.drawable.switch_on, dndSwitch(profile));
        profile.findViewById(R.id.ll_do_not_disturb).performClick();
        assertEquals(R.drawable.switch_off, dndSwitch(profile));
        assertTrue(stored.isEmpty());
    }

    @Test
    public void withoutCallPermissionItAsksInsteadOfDialingAndAnUnknownNumberGetsANewContact() {
        sms("inbox", "5550202", "Other", 5);
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        View profile = openProfile();
        assertEquals("5550202", ((TextView) profile.findViewById(R.id.tv_name)).getText().toString());

        profile.findViewById(R.id.imv_call).performClick();
        // With the permission denied, the only started activity is the system permission request;
        // the null that follows shows that no call intent was started.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request carries PhoneCallUltils' request code and asks for CALL_PHONE alone, so the
        // answer can be routed back to the call.
        assertEquals(PhoneCallUltils.PHONE_CALL_PERMISSION_REQUEST_CODE, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, request.requestedPermissions);

        // For a number with no contact the row offers to create one: SHOW_OR_CREATE_CONTACT with a
        // tel: URI and FORCE_CREATE set.
        profile.findViewById(R.id.ll_info).performClick();
        Intent create = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.contacts.action.SHOW_OR_CREATE_CONTACT", create.getAction());
        assertEquals("tel:5550202", create.getDataString());
        assertTrue(create.getBooleanExtra("com.android.contacts.action.FORCE_CREATE", false));
    }

    @Test
    public void theContactRowDoesNothingOnceTheNamedContactIsGone() {
        PhoneProviders.addContact("Ann Lee", "5550101", null);
        sms("inbox", "5550101", "Hello", 1);
        View profile = openProfile();
        // The contact is deleted after the profile is built, so at click time the lookup finds
        // nothing and the row must start no activity.
        app.getContentResolver().delete(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, "5550101"), null, null);
        profile.findViewById(R.id.ll_info).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theAvatarShowsTheContactsPhoto() throws Exception {
        PhoneProviders.addContact("Ann Lee", "5550101", photo());
        sms("inbox", "5550101", "Hello", 1);
        View profile = openProfile();
        // photo() writes a 30 x 20 picture, so an intrinsic width of 30 shows the contact's own
        // photo was loaded.
        assertEquals(30, ((ImageView) profile.findViewById(R.id.imv_avatar)).getDrawable().getIntrinsicWidth());
    }

    /** Opens the newest conversation and taps the info icon on its toolbar. */
    private View openProfile() {
        activity = launch();
        openThread(activity, 0);
        activity.findViewById(R.id.imv_info).performClick();
        settle();
        // Drops the intents recorded while launching and opening, so the tests read only what
        // their own clicks start.
        shadowOf(activity).clearNextStartedActivities();
        return activity.getSupportFragmentManager().findFragmentByTag("ProfileDetailFragment").getView();
    }

    private static int dndSwitch(View profile) {
        // getCreatedFromResId names the drawable resource the ImageView shows, which is how
        // switch_on and switch_off are told apart.
        return shadowOf(((ImageView) profile.findViewById(R.id.imv_do_not_disturb)).getDrawable()).getCreatedFromResId();
    }
}
