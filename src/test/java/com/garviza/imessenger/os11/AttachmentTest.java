/*
 * Robolectric tests of picture and drawing attachments, on both the new-message panel and a
 * conversation screen. Each test clicks the real views and sends synthetic touches, then checks
 * what the gallery and drawing pad show and whether the rl_mms_image or rl_mms_paint preview
 * appears. Sends are checked through the shadow SmsManager. Delayed drawing work only runs when
 * the main looper's clock is moved on with later, so the order of touches, clicks and later calls
 * decides what each assertion sees.
 */
package com.garviza.imessenger.os11;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.ex.chips.RecipientEditTextView;
import com.garviza.imessenger.os11.activity.HandWritingActivity;
import com.garviza.imessenger.os11.activity.MainActivity;
import com.garviza.imessenger.os11.custom.handwriting.MyHandWritingCanvas;
import com.garviza.imessenger.os11.fragment.morefeature.MyGalleryFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import host.PhoneProviders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AttachmentTest extends PhoneTest {
    /**
     * The seven colour swatch buttons of the small pad; the test only checks that each one has a
     * drawable.
     */
    private static final int[] SWATCHES = {R.id.rb_red, R.id.rb_blue, R.id.rb_orange, R.id.rb_green, R.id.rb_yellow,
            R.id.rb_pink, R.id.rb_white};
    /**
     * The fill the blue swatch shows, and also the colour a stroke records once blue is chosen.
     */
    private static final int BLUE = Color.parseColor("#01bafd");

    @Test
    public void theGalleryShowsTheMediaStoreInColumnsAndTheChosenPictureIsAttached() throws Exception {
        pictures(3);
        MainActivity activity = openCompose();
        View compose = activity.newMessageFragment.rootView;
        compose.findViewById(R.id.imv_more_and_draw).performClick();
        settle();
        compose.findViewById(R.id.imv_camera).performClick();
        settle();

        RecyclerView gallery = compose.findViewById(R.id.rv_gallery);
        assertTrue(shownTexts(activity).containsAll(List.of("Camera", "Photo Library")));
        // Child 0 is the header with the camera and library tiles. The three pictures fill a
        // two-high column at child 1, and the top of child 2, whose empty bottom slot is hidden.
        assertEquals(3, gallery.getChildCount());
        assertNotNull(image(gallery.getChildAt(1), R.id.im_item_gallery_bottom).getDrawable());
        assertNotNull(image(gallery.getChildAt(2), R.id.im_item_gallery_top).getDrawable());
        assertEquals(View.GONE, gallery.getChildAt(2).findViewById(R.id.im_item_gallery_bottom).getVisibility());

        // Tapping the bottom picture of the first column attaches it to the preview; the close
        // icon then removes it.
        gallery.getChildAt(1).findViewById(R.id.ll_item_gallery_bottom).performClick();
        settle();
        assertAttached(compose, true);
        compose.findViewById(R.id.imTabTextClose).performClick();
        assertAttached(compose, false);
    }

    @Test
    public void aConversationAttachesTheCameraShotAndThePickedPictureButNotACancelledOne() throws Exception {
        File picked = pictures(1).get(0);
        sms("inbox", "5550101", "Send me a photo", 5);
        MainActivity activity = launch();
        View detail = openThread(activity, 0);
        detail.findViewById(R.id.imv_more_and_draw).performClick();
        settle();
        detail.findViewById(R.id.imv_camera).performClick();
        settle();
        RecyclerView gallery = detail.findViewById(R.id.rv_gallery);

        // The library tile starts a chooser wrapping an ACTION_OPEN_DOCUMENT picker for images.
        // Returning RESULT_CANCELED must leave nothing attached.
        gallery.getChildAt(0).findViewById(R.id.rl_header_gallery).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        settle();
        assertAttached(detail, false);

        // The camera tile asks for a shot written to the EXTRA_OUTPUT uri. The result intent is
        // null, so the attachment can only come from the file at that uri.
        gallery.getChildAt(0).findViewById(R.id.rl_header_camera).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri shot = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Plays the camera by writing the picture to the output path. Files.copy without
        // REPLACE_EXISTING throws if that file already exists, so the screen must not create it in
        // advance.
        Files.copy(picked.toPath(), new File(shot.getPath()).toPath());
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        settle();
        assertAttached(detail, true);
        detail.findViewById(R.id.imTabTextClose).performClick();
        assertAttached(detail, false);

        // A second library pick returns the file's uri as the result data, and that picture is
        // attached.
        gallery.getChildAt(0).findViewById(R.id.rl_header_gallery).performClick();
        chooser = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        settle();
        assertAttached(detail, true);
    }

    /**
     * The drawing replaces the picture, and closing the drawing must not bring the picture back.
     * Otherwise the send would be held for an image instead of going out as a plain SMS.
     */
    @Test
    public void aDrawingThatReplacedAPictureAndWasClosedLeavesPlainTextToSend() throws Exception {
        pictures(1);
        MainActivity activity = openCompose();
        View compose = activity.newMessageFragment.rootView;
        pictureThenClosedDrawing(compose);
        sendText(compose);
    }

    @Test
    public void aConversationSendsTextAfterADrawingReplacedAPictureAndWasClosed() throws Exception {
        pictures(1);
        sms("inbox", "5550101", "Send me a photo", 5);
        View detail = openThread(launch(), 0);
        pictureThenClosedDrawing(detail);
        ((EditText) detail.findViewById(R.id.edt_message_input)).setText("Plain text");
        detail.findViewById(R.id.imv_send_btn).performClick();
        // Passes only once the shadow SmsManager has recorded a multipart text send.
        waitFor(() -> shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams() != null);
    }

    @Test
    public void aDrawingLeftInACancelledDraftIsGoneWhenComposeOpensAgain() {
        MainActivity activity = openCompose();
        View compose = activity.newMessageFragment.rootView;
        drawAndAttach(compose);
        // Cancel closes the panel with the drawing still in its preview, and the same icon reopens
        // it.
        compose.findViewById(R.id.tv_cancel).performClick();
        settle();
        activity.findViewById(R.id.imv_new_message).performClick();
        settle();
        // The same root view is used after reopening. The send must go out as text, which shows
        // the old drawing was dropped with the cancelled draft.
        sendText(compose);
    }

    @Test
    public void theCameraShotReachesTheListenerAfterTheAppIsRebuiltWhileTheCameraRuns() {
        MainActivity activity = openCompose();
        openGallery(activity.newMessageFragment.rootView).getChildAt(0).findViewById(R.id.rl_header_camera).performClick();
        // Captures the request code, so the result can be delivered to the rebuilt activity as if
        // the camera returned late.
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        controller.recreate();
        settle();
        List<Uri> selected = new ArrayList<>();
        // After recreate, the listener is set on each gallery fragment the new activity holds. The
        // selected uri must equal the EXTRA_OUTPUT of the camera intent started before the
        // rebuild, which proves the output uri outlived recreation.
        for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MyGalleryFragment) {
                ((MyGalleryFragment) fragment).onSelectedListener = (uri, send) -> selected.add(uri);
            }
        }
        shadowOf(controller.get()).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        assertEquals(List.of(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)), selected);
    }

    @Test
    public void thePadDrawsInTheChosenColourAndSendReplaysItInTheInput() {
        MainActivity activity = openCompose();
        View compose = activity.newMessageFragment.rootView;
        View pad = openPad(compose);
        for (int i = 0; i < SWATCHES.length; i++) {
            assertNotNull(image(pad, SWATCHES[i]).getDrawable());
        }
        // The chosen swatch is drawn as an outline without fill, so fill reads 0. Red is chosen
        // when the pad opens, so blue still shows its fill.
        assertEquals(0, fill(pad.findViewById(R.id.rb_red)));
        assertEquals(BLUE, fill(pad.findViewById(R.id.rb_blue)));
        // Before any stroke, the full-screen icon shows and send is hidden. After a stroke they
        // swap and the clear icon appears.
        assertEquals(View.VISIBLE, pad.findViewById(R.id.im_paint_top).getVisibility());
        assertEquals(View.GONE, pad.findViewById(R.id.im_paint_sent).getVisibility());

        pad.findViewById(R.id.rb_blue).performClick();
        MyHandWritingCanvas canvas = pad.findViewById(R.id.hand_writing_canvas);
        stroke(canvas);
        assertEquals(View.VISIBLE, pad.findViewById(R.id.im_paint_sent).getVisibility());
        assertEquals(View.VISIBLE, pad.findViewById(R.id.im_clear_paint).getVisibility());
        assertEquals(View.GONE, pad.findViewById(R.id.im_paint_top).getVisibility());

        // Send copies the drawing into view_mms_paint, which replays it. The send button stays
        // disabled until 200 ms of looper time has run the replay.
        pad.findViewById(R.id.im_paint_sent).performClick();
        View send = compose.findViewById(R.id.imv_send_btn);
        assertEquals(View.VISIBLE, compose.findViewById(R.id.rl_mms_paint).getVisibility());
        assertFalse(send.isEnabled());
        later(200);
        assertTrue(send.isEnabled());
        MyHandWritingCanvas replay = compose.findViewById(R.id.view_mms_paint);
        // A stroke records three points (down and two moves; up adds none), so index 2 is the last
        // move, drawn in blue.
        assertEquals(3, replay.arrPointPaint.size());
        assertEquals(BLUE, replay.arrPointPaint.get(2).color);
        assertEquals(View.VISIBLE, pad.findViewById(R.id.im_paint_top).getVisibility());
        compose.findViewById(R.id.imTabTextClosePaint).performClick();
        assertEquals(View.GONE, compose.findViewById(R.id.rl_mms_paint).getVisibility());
    }

    @Test
    public void aSecondFingerDrawsTheHeartWhichSendsAndClearEmptiesThePad() {
        MainActivity activity = openCompose();
        View compose = activity.newMessageFragment.rootView;
        View pad = openPad(compose);
        MyHandWritingCanvas canvas = pad.findViewById(R.id.hand_writing_canvas);
        stroke(canvas);
        // A first finger down and then a second pointer down, held for 500 ms of looper time,
        // turns the background into the heart drawable and empties the recorded points.
        touch(canvas, MotionEvent.ACTION_DOWN, 30, 30);
        touch(canvas, MotionEvent.ACTION_POINTER_DOWN, 60, 60);
        later(500);
        assertEquals(R.drawable.ic_heart, shadowOf(canvas.getBackground()).getCreatedFromResId());
        assertTrue(canvas.arrPointPaint.isEmpty());
        // Sending carries the heart background over to the replay view.
        pad.findViewById(R.id.im_paint_sent).performClick();
        MyHandWritingCanvas replay = compose.findViewById(R.id.view_mms_paint);
        assertEquals(R.drawable.ic_heart, shadowOf(replay.getBackground()).getCreatedFromResId());

        stroke(canvas);
        // Clear must empty the points and put back the plain black background, undoing the heart.
        // It then hides itself and shows the full-screen icon again.
        pad.findViewById(R.id.im_clear_paint).performClick();
        assertTrue(canvas.arrPointPaint.isEmpty());
        assertEquals(Color.BLACK, ((ColorDrawable) canvas.getBackground()).getColor());
        assertEquals(View.GONE, pad.findViewById(R.id.im_clear_paint).getVisibility());
        assertEquals(View.VISIBLE, pad.findViewById(R.id.im_paint_top).getVisibility());
    }

    @Test
    public void aDrawingWhereASecondFingerLiftedIsErasedOnSend() {
        MainActivity activity = openCompose();
        View pad = openPad(activity.newMessageFragment.rootView);
        MyHandWritingCanvas canvas = pad.findViewById(R.id.hand_writing_canvas);
        stroke(canvas);
        touch(canvas, MotionEvent.ACTION_DOWN, 30, 30);
        touch(canvas, MotionEvent.ACTION_POINTER_DOWN, 60, 60);
        // Both fingers lift before any looper time passes, so the 500 ms hold never completes.
        touch(canvas, MotionEvent.ACTION_POINTER_UP, 60, 60);
        touch(canvas, MotionEvent.ACTION_UP, 30, 30);
        pad.findViewById(R.id.im_paint_sent).performClick();
        // Moves on 20 ms, runs one drawing pass on an offscreen 100 by 100 bitmap, then moves on
        // 1000 ms more. By then the pad's points must be gone.
        later(20);
        canvas.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        later(1000);
        assertTrue(canvas.arrPointPaint.isEmpty());
    }

    @Test
    public void theFullScreenPadLeavesTheSharedPicturesFolderAlone() throws Exception {
        File shared = new File(Environment.getExternalStorageDirectory(), "Pictures");
        File photo = new File(shared, "photo.jpg");
        // mkdirs and createNewFile each return true only when they create something, so this also
        // asserts that neither existed beforehand.
        assertTrue(shared.mkdirs() && photo.createNewFile());
        // Sending from the full-screen pad returns RESULT_OK and must leave the existing photo in
        // place.
        assertEquals(Activity.RESULT_OK, sendFullScreenPad());
        assertTrue(photo.exists());
        // A Pictures entry that cannot be listed, here a plain file, does not stop the send either.
        assertTrue(photo.delete() && shared.delete() && shared.createNewFile());
        assertEquals(Activity.RESULT_OK, sendFullScreenPad());
    }

    @Test
    public void theFullScreenPadSavesAPngThatComesBackAttached() throws Exception {
        MainActivity activity = openCompose();
        View compose = activity.newMessageFragment.rootView;
        // The full-screen icon on the small pad starts HandWritingActivity.
        openPad(compose).findViewById(R.id.im_paint_top).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(HandWritingActivity.class.getName(), started.getComponent().getClassName());

        // Builds the drawing activity from the exact intent the compose screen started, so any
        // extras in it reach the activity.
        HandWritingActivity writing = Robolectric.buildActivity(HandWritingActivity.class, started).setup().get();
        // Clear stays hidden until something is drawn.
        assertEquals(View.GONE, writing.findViewById(R.id.im_clear_paint).getVisibility());
        stroke(writing.findViewById(R.id.view_big_paint));
        assertEquals(View.VISIBLE, writing.findViewById(R.id.im_paint_sent).getVisibility());
        writing.findViewById(R.id.im_paint_sent).performClick();
        assertTrue(writing.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(writing).getResultCode());
        Intent result = shadowOf(writing).getResultIntent();
        // The result's "data" extra is a file path, not a uri, and it must name a PNG that
        // BitmapFactory can decode.
        File png = new File(result.getStringExtra("data"));
        assertTrue(png.getName().endsWith(".png"));
        assertNotNull(BitmapFactory.decodeFile(png.getPath()));

        // Feeding that result back to the compose screen must attach the drawing.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, result);
        settle();
        assertAttached(compose, true);
    }

    @Test
    public void doneOnTheActiveSwatchRepaintsItAndTheBrushButOnAnotherOnlyThatSwatch() {
        HandWritingActivity writing = Robolectric.buildActivity(HandWritingActivity.class).setup().get();
        MyHandWritingCanvas canvas = writing.findViewById(R.id.view_big_paint);
        View picker = writing.findViewById(R.id.rl_pick_color);
        View colours = writing.findViewById(R.id.color_picker_view);

        writing.findViewById(R.id.im_color_4).performLongClick();
        settle();
        assertEquals(View.VISIBLE, picker.getVisibility());
        // A touch at one third of the picker's width and half its height selects green, as the
        // next assertion shows.
        touch(colours, MotionEvent.ACTION_DOWN, colours.getWidth() / 3f, colours.getHeight() / 2f);
        writing.findViewById(R.id.tv_done).performClick();
        assertEquals(View.GONE, picker.getVisibility());
        // Swatch 4 is not the active swatch, so Done repaints only that swatch. The next stroke is
        // still drawn in the active red.
        assertEquals(Color.GREEN, fill(writing.findViewById(R.id.im_color_4)));
        stroke(canvas);
        assertEquals(Color.parseColor("#ed1b24"), canvas.arrPointPaint.get(0).color);

        writing.findViewById(R.id.im_color_1).performLongClick();
        settle();
        // A touch at two thirds of the width selects blue.
        touch(colours, MotionEvent.ACTION_DOWN, colours.getWidth() * 2 / 3f, colours.getHeight() / 2f);
        writing.findViewById(R.id.tv_done).performClick();
        // Swatch 1 is the active one, drawn as an outline with fill 0, so Done also changes the
        // brush. The second stroke starts at index 3, after the first stroke's three points, and
        // is blue.
        assertEquals(0, fill(writing.findViewById(R.id.im_color_1)));
        stroke(canvas);
        assertEquals(Color.BLUE, canvas.arrPointPaint.get(3).color);

        writing.findViewById(R.id.im_color_2).performLongClick();
        writing.findViewById(R.id.tv_cancel).performClick();
        assertEquals(View.GONE, picker.getVisibility());

        writing.findViewById(R.id.im_clear_paint).performClick();
        assertTrue(canvas.arrPointPaint.isEmpty());
        // On this screen, clearing hides send as INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, writing.findViewById(R.id.im_paint_sent).getVisibility());
        // Done with an empty pad finishes the activity with RESULT_CANCELED.
        writing.findViewById(R.id.im_paint_done).performClick();
        assertTrue(writing.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(writing).getResultCode());
    }

    /** Launches the inbox and slides up the compose panel. */
    private MainActivity openCompose() {
        MainActivity activity = launch();
        activity.findViewById(R.id.imv_new_message).performClick();
        settle();
        return activity;
    }

    /** Attaches the first gallery picture, then a drawing in its place, and closes the drawing. */
    private static void pictureThenClosedDrawing(View screen) {
        // Child 1 is the first picture column, and its top slot holds the first picture.
        openGallery(screen).getChildAt(1).findViewById(R.id.ll_item_gallery_top).performClick();
        settle();
        drawAndAttach(screen);
        // Closes the drawing preview, which by then has replaced the picture.
        screen.findViewById(R.id.imTabTextClosePaint).performClick();
    }

    /** Draws a stroke on the pad and attaches it, waiting for its replay to end. */
    private static void drawAndAttach(View compose) {
        View pad = openPad(compose);
        stroke(pad.findViewById(R.id.hand_writing_canvas));
        pad.findViewById(R.id.im_paint_sent).performClick();
        // 200 ms is the time the replay needs before send is enabled again, as the pad test shows.
        later(200);
    }

    /** Gives a recipient and a text, sends, and waits for the text to go out. */
    private static void sendText(View compose) {
        RecipientEditTextView contact = compose.findViewById(R.id.edt_contact);
        contact.requestFocus();
        contact.setText("5550303");
        // Enter turns the typed number into a recipient chip.
        contact.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ((EditText) compose.findViewById(R.id.edt_message_input)).setText("Plain text");
        compose.findViewById(R.id.imv_send_btn).performClick();
        waitFor(() -> shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams() != null);
    }

    /** Taps the more icon, then the camera icon, and returns the gallery. */
    private static RecyclerView openGallery(View screen) {
        // The first tap opens the row of extra icons, and the camera icon then opens the gallery.
        screen.findViewById(R.id.imv_more_and_draw).performClick();
        settle();
        screen.findViewById(R.id.imv_camera).performClick();
        settle();
        return screen.findViewById(R.id.rv_gallery);
    }

    /** Taps the more icon, then the draw icon, and returns the pad. */
    private static View openPad(View screen) {
        // The same icon is tapped twice: the first tap opens the extra icons and the second opens
        // the pad.
        screen.findViewById(R.id.imv_more_and_draw).performClick();
        settle();
        screen.findViewById(R.id.imv_more_and_draw).performClick();
        settle();
        return screen.findViewById(R.id.more_feature_view);
    }

    /** Draws a stroke on a fresh full-screen pad, sends it and returns the result code. */
    private static int sendFullScreenPad() {
        HandWritingActivity writing = Robolectric.buildActivity(HandWritingActivity.class).setup().get();
        stroke(writing.findViewById(R.id.view_big_paint));
        writing.findViewById(R.id.im_paint_sent).performClick();
        return shadowOf(writing).getResultCode();
    }

    /** Lets the phone's clock run on, so the delayed work of that time is done. */
    private static void later(long millis) {
        // Runs the tasks posted on the main looper that fall due within the given time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void assertAttached(View screen, boolean attached) {
        // "Not attached" must mean GONE, not just INVISIBLE.
        assertEquals(attached ? View.VISIBLE : View.GONE, screen.findViewById(R.id.rl_mms_image).getVisibility());
        if (attached) {
            assertNotNull(image(screen, R.id.imTabTextMms).getDrawable());
            // isShown also requires every ancestor to be visible.
            assertTrue(screen.findViewById(R.id.imTabTextClose).isShown());
        }
    }

    private static ImageView image(View parent, int id) {
        return parent.findViewById(id);
    }

    /** A swatch's fill colour; 0 for the chosen swatch, an outline without fill. */
    private static int fill(ImageView swatch) {
        // getColor is null when no solid fill was set, which is how the chosen swatch's outline is
        // drawn.
        ColorStateList fill = ((GradientDrawable) swatch.getDrawable()).getColor();
        return fill == null ? 0 : fill.getDefaultColor();
    }

    /** Writes count small PNG files and puts them into the media store. */
    private static List<File> pictures(int count) throws Exception {
        // A new temporary folder for each call, so files named picture0, picture1 and so on never
        // collide between calls.
        File folder = Files.createTempDirectory("pictures").toFile();
        List<File> files = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            File file = new File(folder, "picture" + i + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // An 8 by 8 ARGB bitmap. Saved as a real PNG, BitmapFactory can decode it and the
                // gallery can show it.
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // Puts the file into the test media store that the gallery lists.
            PhoneProviders.addImage(file.getPath());
            files.add(file);
        }
        return files;
    }

    /** A finger down, two moves and up: three recorded points. */
    private static void stroke(View canvas) {
        touch(canvas, MotionEvent.ACTION_DOWN, 10, 10);
        touch(canvas, MotionEvent.ACTION_MOVE, 40, 30);
        touch(canvas, MotionEvent.ACTION_MOVE, 70, 20);
        touch(canvas, MotionEvent.ACTION_UP, 70, 20);
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are both 0, so an event carries no elapsed time. Holds and
        // delays come only from later.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }
}
