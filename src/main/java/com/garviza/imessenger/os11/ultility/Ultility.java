/*
 * Static helpers used across screens: debug logging under one tag, showing and hiding the soft
 * keyboard, screen height, dp-to-pixel conversion, relative time labels, and starting the
 * respond-via-message service.
 */
package com.garviza.imessenger.os11.ultility;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.garviza.imessenger.os11.receiver.RespondViaMessageService;

public class Ultility {
    private static final String TAG = "imessenger";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * A label relative to now, such as "5 minutes ago" or "Yesterday".
     */
    public static String getTimeAgo(long time) {
        // MINUTE_IN_MILLIS is the smallest unit in the label, so a time less than a minute old is
        // counted as zero minutes rather than in seconds.
        return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
    }

    public static int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel: 10 dp at density 1.5 gives 15 px, and 3 dp gives 4.5, which
        // rounds to 5.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static void startService(Context context) {
        // The intent carries no action, so RespondViaMessageService's onStartCommand sends nothing
        // and just stops itself.
        context.startService(new Intent(context, RespondViaMessageService.class));
    }
}
