/*
 * Stand-in for the parts of the phone that Robolectric lacks, for the tests and the start command:
 * registers PhoneProviders for the SMS/MMS, contacts and media authorities, puts in a radio (the
 * "isms" service, which SmsManager asks before it splits and sends a text), grants the app's
 * permissions and makes the app the default SMS app. Its media player plays any sound it is asked
 * for (each of the app's tones); a browser (com.example.browser) opens http and https links; Glide
 * decodes ARGB_8888, since Robolectric's legacy graphics cannot draw the RGB_565 bitmaps that
 * Blurry would get otherwise.
 */
package host;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;

import com.android.internal.telephony.ISms;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowTelephony;

import java.lang.reflect.Proxy;

import static org.robolectric.Shadows.shadowOf;

public class Phone {
    public static final String[] AUTHORITIES = {"sms", "mms", "mms-sms", "com.android.contacts", "media"};

    public static void install(boolean defaultSmsApp) {
        PhoneProviders.reset();
        for (String authority : AUTHORITIES) {
            Robolectric.setupContentProvider(PhoneProviders.class, authority);
        }
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(
                ISms.class.getClassLoader(), new Class<?>[]{ISms.class}, (proxy, method, args) ->
                        method.getName().equals("asBinder") ? new Binder()
                                : method.getReturnType() == int.class ? 1
                                : method.getReturnType() == boolean.class ? false : null));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS,
                Manifest.permission.SEND_SMS, Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(defaultSmsApp ? app.getPackageName() : null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addCategory(Intent.CATEGORY_BROWSABLE);
        links.addDataScheme("http");
        links.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, links);
        Glide.setup(new GlideBuilder(app).setDecodeFormat(DecodeFormat.PREFER_ARGB_8888));
    }
}
