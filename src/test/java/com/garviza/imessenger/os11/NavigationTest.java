/*
 * Robolectric UI tests that drive MainActivity through link handling and the back button, using
 * PhoneTest's helpers to seed SMS, launch the app, open threads and run the main looper. The link
 * test serves a page from a loopback HTTP server so the conversation can fetch its Open Graph
 * preview. It then checks the link span's underline and the browser intent it fires. The back
 * tests press back one step at a time and check the fragment back stack, which toolbar is visible,
 * and when the activity finishes.
 */
package com.garviza.imessenger.os11;

import android.content.Intent;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.garviza.imessenger.os11.activity.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NavigationTest extends PhoneTest {

    @Test
    public void aLinkIsUnderlinedOpensTheBrowserAndShowsThePagePreview() throws Exception {
        // Port 0 lets the system pick a free port, and binding to the loopback address keeps the
        // server on this machine; a backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every request under /page gets the same HTML, whose og:title, og:description and
        // og:image meta tags are what the preview is expected to show; the image value is a
        // relative path.
        server.createContext("/page", exchange -> {
            byte[] page = ("<html><head><meta property=\"og:title\" content=\"Local page\">"
                    + "<meta property=\"og:description\" content=\"Served for the test\">"
                    + "<meta property=\"og:image\" content=\"/image.png\"></head></html>").getBytes(StandardCharsets.UTF_8);
            // The declared length is the byte count of the UTF-8 page, so the client reads exactly
            // this body.
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(page);
            }
        });
        server.start();
        try {
            // The URL uses the address and the port the server actually bound, so the same string
            // can be compared with the intent's data at the end.
            String url = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/page";
            // The URL sits between other words in the body, so link detection has to find it
            // mid-text.
            sms("inbox", "5550101", "Look at " + url + " now", 5);
            MainActivity activity = launch();
            View bubble = openThread(activity, 0).findViewById(R.id.ll_message_container);

            // The preview arrives off the main thread, so the test polls (up to 100 rounds of 50
            // ms through waitFor) until the title is on screen.
            waitFor(() -> shownTexts(activity).contains("Local page"));
            assertTrue(shownTexts(activity).contains("Served for the test"));
            assertEquals(View.VISIBLE, bubble.findViewById(R.id.preview_image).getVisibility());
            TextView message = bubble.findViewById(R.id.message_content);
            // The body holds a single URL, so the first ClickableSpan over the whole text is the
            // link's span.
            ClickableSpan link = ((Spanned) message.getText()).getSpans(0, message.length(), ClickableSpan.class)[0];
            TextPaint paint = new TextPaint();
            // A span styles its text in updateDrawState, so applying it to a fresh paint shows
            // whether the link is drawn underlined.
            link.updateDrawState(paint);
            assertTrue(paint.isUnderlineText());
            link.onClick(message);
            // Robolectric records started intents instead of launching them, so the browser intent
            // is read back from the activity's shadow.
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(url, opened.getDataString());
        } finally {
            // Stopping in finally with no delay frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void backClosesTheComposePanelThenPopsScreensAndAtTheRootFinishes() {
        sms("inbox", "5550101", "Hello", 5);
        MainActivity activity = launch();
        activity.findViewById(R.id.imv_new_message).performClick();
        settle();
        // The compose panel must be the first thing back closes, checked through isShow, before
        // any screen is popped.
        assertTrue(activity.newMessageFragment.isShow());
        activity.onBackPressed();
        settle();
        assertFalse(activity.newMessageFragment.isShow());

        openThread(activity, 0);
        activity.findViewById(R.id.imv_info).performClick();
        settle();
        // Opening a conversation and then its info screen leaves two back-stack entries.
        assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());
        activity.onBackPressed();
        settle();
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.message_detail_toolbar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.inbox_toolbar).getVisibility());

        activity.onBackPressed();
        settle();
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(View.GONE, activity.findViewById(R.id.message_detail_toolbar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.inbox_toolbar).getVisibility());
        // With an empty back stack the inbox is showing and the activity stays alive; only the
        // next press finishes it.
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Settings and then Theme are opened from the inbox; after one back press Settings is still on
     * the stack, and the inbox toolbar must stay visible rather than the conversation's.
     */
    @Test
    public void backFromAThemeOpenedInTheSettingsKeepsTheInboxToolbar() {
        sms("inbox", "5550101", "Hello", 5);
        MainActivity activity = launch();
        activity.findViewById(R.id.imv_setting).performClick();
        settle();
        activity.findViewById(R.id.ll_theme).performClick();
        settle();
        activity.onBackPressed();
        settle();
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(View.GONE, activity.findViewById(R.id.message_detail_toolbar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.inbox_toolbar).getVisibility());
    }
}
