/*
 * Logs debug messages under one fixed tag.
 */
package com.jalrorix.util;

import android.util.Log;

public class Logger {
    private static final String TAG = "jalrorix";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}
