/*
 * Keeps track of runtime permission requests by request code, so that a callback runs once the
 * user has granted all of them. requestPermission stores the callback under a new code and asks
 * the system. The activity must pass its result to onRequestPermissionsResult, which takes the
 * entry out and runs the callback only when every permission was granted.
 */
package com.jalrorix.tools;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;

public class PermissionUtil {
    private static final Map<Integer, GrantedCallback> pending = new HashMap<>();
    /**
     * Codes start at 100 and go up by one with each request, for the life of the process; the map
     * is static and a plain HashMap.
     */
    private static int nextCode = 100;

    public interface GrantedCallback {
        void action();
    }

    public static boolean checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Asks for the permissions; callback runs once all are granted. */
    public static void requestPermission(Activity activity, GrantedCallback callback, String... permissions) {
        int code = nextCode++;
        pending.put(code, callback);
        ActivityCompat.requestPermissions(activity, permissions, code);
    }

    /** Called by the activity with the answer to a request. */
    public static void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        // The entry is removed before any check, so a callback runs at most once, and a denied
        // request is dropped without notice.
        GrantedCallback callback = pending.remove(requestCode);
        // An unknown code or an empty result array, which comes from an interrupted request, ends
        // here.
        if (callback == null || grantResults.length == 0) {
            return;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        callback.action();
    }
}
