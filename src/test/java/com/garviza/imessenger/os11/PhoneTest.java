package com.garviza.imessenger.os11;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.garviza.imessenger.os11.activity.MainActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import host.Phone;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: a phone with the app as default SMS app and its permissions granted, fresh
 * settings, an empty Realm store, no sent text, and a fresh EventBus and Glide for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTest {
    protected android.app.Application app;
    protected ActivityController<MainActivity> controller;

    @Before
    public void setUpPhone() throws Exception {
        app = RuntimeEnvironment.getApplication();
        for (java.lang.reflect.Field single : new java.lang.reflect.Field[]{
                EventBus.class.getDeclaredField("defaultInstance"), Glide.class.getDeclaredField("glide")}) {
            single.setAccessible(true);
            single.set(null, null);
        }
        Phone.install(true);
        java.lang.reflect.Field objects = Class.forName("io.realm.Realm").getDeclaredField("objects");
        objects.setAccessible(true);
        ((List<?>) objects.get(null)).clear();
        // SmsManager's shadow keeps the last sent text from one test to the next.
        shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
        ContextSessionData.instance = null;
        ContextSessionData.init(app);
    }

    /** Puts a message into the phone's SMS store, received minutesAgo minutes ago. */
    protected Uri sms(String box, String address, String body, int minutesAgo) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("date", System.currentTimeMillis() - minutesAgo * 60000L);
        return app.getContentResolver().insert(Uri.parse("content://sms/" + box), values);
    }

    /** A 30 x 20 picture for a contact's photo: its file's path. */
    protected static String photo() throws IOException {
        File file = File.createTempFile("photo", ".png");
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", file);
        return file.getPath();
    }

    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> controller.get().currentSMSLoader == null);
        settle();
        return controller.get();
    }

    /**
     * Runs the main looper for at least half a second and then until no pool thread (the app's
     * reads, Glide, Blurry) is running and the looper has nothing due.
     */
    protected static void settle() {
        for (int i = 0; i < 10 || (i < 200 && busy()); i++) {
            idle(50);
        }
    }

    private static boolean busy() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().contains("pool") && thread.getState() == Thread.State.RUNNABLE) {
                return true;
            }
        }
        return !shadowOf(Looper.getMainLooper()).isIdle();
    }

    protected static void idle(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            idle(50);
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** Taps the inbox row at position row and returns the conversation that opens. */
    protected static View openThread(MainActivity activity, int row) {
        RecyclerView inbox = activity.findViewById(R.id.rv_sms);
        inbox.findViewHolderForAdapterPosition(row).itemView.performClick();
        settle();
        return activity.messageDetailFragment.rootView;
    }

    protected int count(String uri, String selection, String... args) {
        try (Cursor cursor = app.getContentResolver().query(Uri.parse(uri), null, selection, args, null)) {
            return cursor.getCount();
        }
    }

    /** The texts that the screen shows, in layout order. */
    protected static List<String> shownTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new android.graphics.Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
