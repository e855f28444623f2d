/*
 * Stand-in for the parts of the phone that Robolectric lacks, for the tests and the start command:
 * registers PhoneProviders for the SMS/MMS, contacts and media authorities, puts in a radio (the
 * "isms" service, which SmsManager asks before it splits and sends a text), grants the app's
 * permissions and makes the app the default SMS app.
 */
package host;

import android.Manifest;
import android.app.Application;
import android.os.Binder;

import com.android.internal.telephony.ISms;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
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
    }
}
