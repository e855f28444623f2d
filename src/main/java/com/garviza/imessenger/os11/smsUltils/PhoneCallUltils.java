/*
 * Checks, requests and uses the CALL_PHONE permission for placing phone calls.
 * hasPhoneCallPermission and askPhoneCallPermission both look for entries in PERMISSION_CALL that
 * are not yet granted, and both skip the runtime check before Android M. makePhoneCall throws
 * NoPhoneCallPermissionException when the permission is missing, so a caller can catch it and call
 * askPhoneCallPermission.
 */
package com.garviza.imessenger.os11.smsUltils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class PhoneCallUltils {
    /**
     * The activity's onRequestPermissionsResult gets this code back and must compare against it.
     */
    public static int PHONE_CALL_PERMISSION_REQUEST_CODE = 7638;
    public static String[] PERMISSION_CALL = new String[]{
            Manifest.permission.CALL_PHONE,
    };

    /**
     * Returns true before Android M; otherwise returns false if any entry in PERMISSION_CALL is
     * not granted.
     */
    public static boolean hasPhoneCallPermission(Context context) {
        boolean flag = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionsNeeded = new ArrayList<String>();
            for (int i = 0; i < PERMISSION_CALL.length; i++) {
                String perm = PERMISSION_CALL[i];
                if (ActivityCompat.checkSelfPermission(context, PERMISSION_CALL[i]) != PackageManager.PERMISSION_GRANTED) {
                    permissionsNeeded.add(perm);
                }
            }

            if (permissionsNeeded.size() > 0) {
                flag = false;
            }
        }
        return flag;
    }

    public static void askPhoneCallPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionsNeeded = new ArrayList<String>();
            for (int i = 0; i < PERMISSION_CALL.length; i++) {
                String perm = PERMISSION_CALL[i];
                if (ActivityCompat.checkSelfPermission(activity, PERMISSION_CALL[i]) != PackageManager.PERMISSION_GRANTED) {
                    permissionsNeeded.add(perm);
                }
            }

            // Only the permissions not yet granted are requested, and when all are granted no
            // dialog appears.
            if (permissionsNeeded.size() > 0) {
                ActivityCompat.requestPermissions(activity,
                        permissionsNeeded.toArray(new String[permissionsNeeded.size()]),
                        PHONE_CALL_PERMISSION_REQUEST_CODE);
            }
        }
    }

    public static void makePhoneCall(Context mContext, final String number) throws NoPhoneCallPermissionException{
        if (! hasPhoneCallPermission(mContext)) {
            throw new NoPhoneCallPermissionException();
        }else {
            // Checks CALL_PHONE directly just before sending the ACTION_CALL intent; if the check
            // fails, the method returns without calling.
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                // Uri.encode escapes characters such as '#' so they survive in the tel: URI, e.g.
                // "*123#" becomes "*123%23".
                mContext.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(number))));
            }
        }
    }

    public static class NoPhoneCallPermissionException extends Exception {}

}
