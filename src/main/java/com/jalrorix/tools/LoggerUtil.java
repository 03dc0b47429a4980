/*
 * Thin wrappers over android.util.Log; the one-argument forms use the fixed TAG, and d(tag, msg)
 * uses the caller's tag.
 */
package com.jalrorix.tools;

import android.util.Log;

public class LoggerUtil {
    private static final String TAG = "wangxiao";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
