/*
 * The start command (README): launches MainActivity under Robolectric, the app's host here, on a
 * phone that holds a few contacts and messages, and prints what the screen shows.
 */
package host;

import android.content.ContentValues;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garviza.imessenger.os11.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Phone.install(true);
        PhoneProviders.addContact("Ann Lee", "5550101", null);
        String[][] messages = {{"5550101", "See you at eight"}, {"5550202", "Call me back"}, {"5550101", "Running late"}};
        for (int i = 0; i < messages.length; i++) {
            ContentValues values = new ContentValues();
            values.put("address", messages[i][0]);
            values.put("body", messages[i][1]);
            values.put("date", System.currentTimeMillis() - (messages.length - i) * 60000L);
            RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(activity.getMainLooper()).idle();
        }
        System.out.println("MainActivity shows:");
        print(activity.getWindow().getDecorView());
    }

    /** Prints each text that is shown on the screen, in layout order. */
    private static void print(View view) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
