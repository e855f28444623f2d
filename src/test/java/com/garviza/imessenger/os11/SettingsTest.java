/*
 * Robolectric tests of the settings screens: sounds, theme, bubble colours and the custom
 * background. They are driven by tapping views on the top fragment and pressing buttons on the
 * latest dialog. Results are read from the shared preferences file, the shown drawables and
 * background colours, and the intents the activity starts. Choices that need a rebuilt screen
 * (theme, background) finish the activity after starting a new MainActivity. restart() then builds
 * that new activity from the started intent, standing in for the system. activity is created
 * lazily by openSettings and replaced by restart, so helpers always act on the current instance.
 */
package com.garviza.imessenger.os11;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.flask.colorpicker.ColorPickerView;
import com.garviza.imessenger.os11.activity.MainActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import host.PhoneProviders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends PhoneTest {
    /**
     * Holds the picture files written by image(), removed after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private MainActivity activity;

    @Test
    public void settingsStoreTheSwitchesAtOnceAndTheSoundChosenAfterItsPreview() {
        // The expected preview source is the raw resource addressed as an android.resource URI,
        // the same form the player's data source is compared in.
        DataSource chic = DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.chic_chic_chic_choet);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of each MediaPlayer the app creates, so the preview player can be
        // inspected after the list click.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        View settings = openSettings();

        settings.findViewById(R.id.ll_sound).performClick();
        settings.findViewById(R.id.ll_vibrate).performClick();
        // The switches write to the preferences as soon as they are tapped; reading with a default
        // of true proves the false came from the store.
        assertFalse(prefs().getBoolean("soundOn", true));
        assertFalse(prefs().getBoolean("vibrateOn", true));
        assertEquals(R.drawable.switch_off, shown(settings, R.id.imv_sound));

        settings.findViewById(R.id.ll_sound_type).performClick();
        // Clicking list item 3 starts a preview of that sound in the first player created; the
        // index is checked only after the positive button is pressed.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(3);
        assertEquals(chic, players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, prefs().getInt("soundIndex", 0));
        assertTrue(shownTexts(activity).contains("Chic Chic Chic"));

        settings.findViewById(R.id.ll_reset_to_default).performClick();
        // Reset restores all three settings at once: sound index 0, both switches on, and the
        // label back to the first sound's name.
        assertEquals("Reset to default successfully ..", ShadowToast.getTextOfLatestToast());
        assertEquals(0, prefs().getInt("soundIndex", -1));
        assertTrue(prefs().getBoolean("soundOn", false) && prefs().getBoolean("vibrateOn", false));
        assertEquals(R.drawable.switch_on, shown(settings, R.id.imv_vibrate));
        assertTrue(shownTexts(activity).contains("Bang Bang"));

        settings.findViewById(R.id.tv_done).performClick();
        settle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("SettingFragment"));
    }

    @Test
    public void aConfirmedThemeRestartsTheInboxInItsColoursAndIcons() {
        openSettings();
        // Back from the theme list closes it with nothing chosen, leaving no ThemeFragment behind.
        tap(R.id.ll_theme).findViewById(R.id.imv_back).performClick();
        settle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ThemeFragment"));

        RecyclerView themes = tap(R.id.ll_theme).findViewById(R.id.rv_theme);
        // Row 1 is the black theme; confirming it stores its asset path and finishes the activity,
        // which restart() then rebuilds.
        themes.getChildAt(1).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("theme/black/", prefs().getString("theme_path", null));
        restart();
        // After the rebuild the inbox toolbar and list background carry the black theme's colours.
        assertEquals(Color.parseColor("#1c1c1e"), color(activity.findViewById(R.id.inbox_toolbar).findViewById(R.id.fl_content_container)));
        assertEquals(Color.BLACK, color((View) activity.findViewById(R.id.rv_sms).getParent()));
        openSettings();
        themes = tap(R.id.ll_theme).findViewById(R.id.rv_theme);
        // The tick on reopening follows the stored theme: row 1 checked, row 0 unchecked.
        assertEquals(R.drawable.ic_checked, shown(themes.getChildAt(1), R.id.imv_checked));
        assertEquals(R.drawable.ic_unchecked, shown(themes.getChildAt(0), R.id.imv_checked));
        assertEquals(Color.parseColor("#1c1c1e"), color(top().findViewById(R.id.fl_toolbar)));
    }

    @Test
    public void pickedBubbleColoursShowInThePreviewsAndTheConversationUntilReset() {
        // A received and a sent message in the same thread put one bubble on each side of the
        // conversation.
        sms("inbox", "5550101", "Hi there", 2);
        sms("sent", "5550101", "Hello back", 1);
        openSettings();
        View bubbles = tap(R.id.ll_bubble);
        int[] rows = {R.id.ll_left_bubble, R.id.ll_left_bubble_text, R.id.ll_right_bubble, R.id.ll_right_bubble_text};
        int[] previews = {R.id.left_bubble_view, R.id.left_bubble_text_view, R.id.right_bubble_view, R.id.right_bubble_text_view};
        String[] keys = {"bubble_left_bg_color", "bubble_left_text_color", "bubble_right_bg_color", "bubble_right_text_color"};
        int[] picked = new int[4];
        // Each of the four rows opens a colour picker dialog; clicking child i + 1 of the picker
        // selects a colour that is read back. Confirming must store that colour under the row's
        // key and paint the matching preview.
        for (int i = 0; i < 4; i++) {
            bubbles.findViewById(rows[i]).performClick();
            ColorPickerView picker = (ColorPickerView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.custom)).getChildAt(0);
            picker.getChildAt(i + 1).performClick();
            picked[i] = picker.getSelectedColor();
            press(DialogInterface.BUTTON_POSITIVE);
            assertEquals(picked[i], prefs().getInt(keys[i], 0));
            assertEquals(picked[i], color(bubbles.findViewById(previews[i])));
        }
        bubbles.findViewById(R.id.imv_back).performClick();
        settle();
        top().findViewById(R.id.tv_done).performClick();
        settle();
        openThread(activity, 0);
        RecyclerView messages = activity.messageDetailFragment.getView().findViewById(R.id.rv_message_detail);
        // Two messages were seeded, so the conversation must show exactly two rows.
        assertEquals(2, messages.getChildCount());
        for (int i = 0; i < messages.getChildCount(); i++) {
            TextView text = messages.getChildAt(i).findViewById(R.id.message_content);
            // "Hi there" was received, so it uses the left colours (picked[0] for the bubble,
            // picked[1] for the text); the sent message uses picked[2] and picked[3].
            int side = text.getText().toString().equals("Hi there") ? 0 : 2;
            GradientDrawable bubble = (GradientDrawable) messages.getChildAt(i).findViewById(R.id.ll_message_container).getBackground();
            assertEquals(picked[side], bubble.getColor().getDefaultColor());
            assertEquals(picked[side + 1], text.getCurrentTextColor());
        }

        activity.onBackPressed();
        settle();
        openSettings();
        tap(R.id.ll_bubble).findViewById(R.id.ll_reset_to_default).performClick();
        assertEquals("Reset to default successfully ..", ShadowToast.getTextOfLatestToast());
        // After reset the stored right bubble and the shown left preview are back to their default
        // colours.
        assertEquals(Color.parseColor("#35c878"), prefs().getInt("bubble_right_bg_color", 0));
        assertEquals(Color.parseColor("#e5e5ea"), color(top().findViewById(R.id.left_bubble_view)));
    }

    @Test
    public void aGridImageConfirmedWithItsBlurRadiusShowsBehindInboxAndConversation() throws Exception {
        // Two one-colour pictures go into the media store; the test expects grid child 1 to be the
        // blue one.
        PhoneProviders.addImage(image(folder.newFile(), Color.RED));
        String blue = image(folder.newFile(), Color.BLUE);
        PhoneProviders.addImage(blue);
        sms("inbox", "5550101", "Hi there", 1);
        openSettings();
        View background = tap(R.id.ll_background);
        // Tapping the switch twice shows it stored on and then off, each time at once.
        background.findViewById(R.id.ll_background_enable).performClick();
        assertTrue(prefs().getBoolean("customBackgroundOn", false));
        assertEquals(R.drawable.switch_on, shown(background, R.id.imv_background_enable));
        background.findViewById(R.id.ll_background_enable).performClick();
        assertFalse(prefs().getBoolean("customBackgroundOn", true));

        RecyclerView grid = background.findViewById(R.id.rv_gallery);
        // The gallery fills asynchronously, so the test waits until both pictures are in the grid.
        waitFor(() -> grid.getChildCount() == 2);
        grid.getChildAt(1).performClick();
        // Confirming the picture stores its path and then opens the blur dialog.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(blue, prefs().getString("backgroundImageUri", null));
        Dialog blur = ShadowDialog.getLatestDialog();
        ((SeekBar) blur.findViewById(R.id.sbBetVal)).setProgress(9);
        assertEquals("Blur Radius : 10", ((TextView) blur.findViewById(R.id.tvBetVal)).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(10, prefs().getInt("blurRadius", 0));
        // Confirming the blur also turns the custom background on, though the switch was left off
        // above.
        assertTrue(prefs().getBoolean("customBackgroundOn", false));

        restart();
        ImageView inboxOverlay = activity.findViewById(R.id.imv_overlay);
        waitFor(() -> inboxOverlay.getDrawable() != null);
        Bitmap blurred = ((BitmapDrawable) inboxOverlay.getDrawable()).getBitmap();
        // Blurring a one-colour picture leaves its centre that colour, so a blue centre pixel
        // shows the chosen picture is behind the inbox.
        assertEquals(Color.BLUE, blurred.getPixel(blurred.getWidth() / 2, blurred.getHeight() / 2));
        openThread(activity, 0);
        ImageView conversationOverlay = activity.messageDetailFragment.getView().findViewById(R.id.imv_overlay);
        waitFor(() -> conversationOverlay.getDrawable() != null);
    }

    @Test
    public void thePickerAndTheCameraAnswerThroughTheResultAndBackRestartsOnlyOnAChangedSwitch() throws Exception {
        openSettings();
        View background = tap(R.id.ll_background);
        background.findViewById(R.id.ll_photo_library).performClick();
        // The photo library row starts a chooser for a result; a cancelled result must open no
        // dialog.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(ShadowDialog.getLatestDialog());
        background.findViewById(R.id.ll_photo_library).performClick();
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The chooser wraps an ACTION_OPEN_DOCUMENT intent for any image type in EXTRA_INTENT.
        Intent open = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        assertEquals("image/*", open.getType());
        Uri picked = Uri.fromFile(new File(image(folder.newFile(), Color.GREEN)));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        // Positive confirms the picture and negative dismisses the blur dialog, after which the
        // stored radius is expected to be 25.
        press(DialogInterface.BUTTON_POSITIVE);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(picked.toString(), prefs().getString("backgroundImageUri", null));
        assertEquals(25, prefs().getInt("blurRadius", 0));
        restart();

        openSettings();
        background = tap(R.id.ll_background);
        background.findViewById(R.id.ll_camera).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        // The camera intent names its output file in EXTRA_OUTPUT; the test writes a picture
        // there, as a camera would, and returns RESULT_OK with no data, so the image must be taken
        // from that URI.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        image(new File(output.getPath()), Color.YELLOW);
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(output.toString(), prefs().getString("backgroundImageUri", null));
        press(DialogInterface.BUTTON_NEGATIVE);
        restart();

        openSettings();
        background = tap(R.id.ll_background);
        // Two taps leave the switch as it was, so back must return to the settings list without
        // finishing the activity; one tap changes it, and back then restarts with the switch
        // stored off.
        background.findViewById(R.id.ll_background_enable).performClick();
        background.findViewById(R.id.ll_background_enable).performClick();
        background.findViewById(R.id.imv_back).performClick();
        settle();
        assertFalse(activity.isFinishing());
        assertNotNull(top().findViewById(R.id.ll_background));
        background = tap(R.id.ll_background);
        background.findViewById(R.id.ll_background_enable).performClick();
        background.findViewById(R.id.imv_back).performClick();
        restart();
        assertFalse(prefs().getBoolean("customBackgroundOn", true));
    }

    @Test
    public void theCameraShotBecomesTheBackgroundAfterTheAppIsRebuiltWhileTheCameraRuns() {
        openSettings();
        tap(R.id.ll_background).findViewById(R.id.ll_camera).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Rebuilding the activity while the camera runs means the new instance must still find the
        // output URI when the result arrives under the original request code.
        controller.recreate();
        activity = controller.get();
        settle();
        shadowOf(activity).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(output.toString(), prefs().getString("backgroundImageUri", null));
    }

    @Test
    public void aPickedDocumentKeepsItsReadGrantForLaterStarts() {
        openSettings();
        tap(R.id.ll_background).findViewById(R.id.ll_photo_library).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri picked = Uri.parse("content://com.android.providers.media.documents/document/image%3A7");
        // The result carries read and persistable grant flags; the picked URI is expected to
        // appear among the persisted URI permissions.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        assertEquals(picked, app.getContentResolver().getPersistedUriPermissions().get(0).getUri());
    }

    @Test
    public void aThemeMissingAKeyLeavesTheLaterViewsInTheirLayoutColours() throws Exception {
        // A copy of the current theme JSON is edited: the toolbar and item text colours are set,
        // item_background_color is removed, and the copy replaces the session's theme before
        // Settings opens.
        JSONObject theme = new JSONObject(ContextSessionData.getInstance().jsonThemeFile.toString());
        theme.getJSONObject("fragment").getJSONObject("setting_fragment")
                .put("fl_toolbar_background", "#123456").put("item_text_color", "#654321").remove("item_background_color");
        ContextSessionData.getInstance().jsonThemeFile = theme;
        View settings = openSettings();

        assertEquals(Color.parseColor("#123456"), color(settings.findViewById(R.id.fl_toolbar)));
        assertEquals(Color.parseColor("#654321"), ((TextView) settings.findViewById(R.id.tv_theme)).getCurrentTextColor());
        // With the item background key missing, the theme row and the screen's root keep their
        // layout colours, while the keys set above still apply.
        assertEquals(app.getResources().getColor(R.color.background), color(settings.findViewById(R.id.ll_theme)));
        assertEquals(app.getResources().getColor(R.color.group_background), color(settings));
        settings.findViewById(R.id.ll_vibrate).performClick();
        // A switch still stores its value, so the screen stays usable when a theme key is missing.
        assertFalse(prefs().getBoolean("vibrateOn", true));
    }

    /**
     * Launches only the first time; after restart() the rebuilt activity is reused.
     */
    private View openSettings() {
        if (activity == null) {
            activity = launch();
        }
        activity.findViewById(R.id.imv_setting).performClick();
        settle();
        return top();
    }

    /** Taps the view on the top screen and returns the screen that is then on top. */
    private View tap(int id) {
        // settle runs the fragment transaction the tap started, so top() then returns the new
        // screen.
        top().findViewById(id).performClick();
        settle();
        return top();
    }

    private View top() {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        // The last fragment in the manager's list is taken as the screen on top.
        return fragments.get(fragments.size() - 1).getView();
    }

    /** Presses a button of the dialog shown last. */
    private static void press(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(which)).performClick();
        // Lets work posted by the button's handler run before the test checks the result.
        settle();
    }

    /** Starts the MainActivity that the finishing one started, as the system would. */
    private void restart() {
        // The finishing activity must have started a MainActivity intent whose flags are exactly
        // FLAG_ACTIVITY_CLEAR_TOP, with no other flag set.
        assertTrue(activity.isFinishing());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.getFlags());
        // The old instance is torn down first, and a new one is then built from the same intent.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        settle();
    }

    private SharedPreferences prefs() {
        // The settings are read from this preferences file in mode 0, private to the app.
        return app.getSharedPreferences("gambi.imessage_sound.pref", 0);
    }

    private static int shown(View screen, int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static int color(View view) {
        // Expects the view's background to be a plain ColorDrawable and returns its colour.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /** Writes a small picture of one colour to file, as the camera or the gallery would hold it. */
    private static String image(File file, int color) throws IOException {
        // Creates missing parent folders, since a camera output path may point into a folder that
        // does not exist yet.
        file.getParentFile().mkdirs();
        // A 40 x 30 bitmap filled with one colour and saved as PNG, a lossless format, so every
        // pixel keeps that colour.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }
}
