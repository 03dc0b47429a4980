package com.jalrorix.wangxiao.util;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public class WxUtils {

    /** A screen of at least "large" size class counts as a tablet. */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** String.format with a fixed locale, so digits stay ASCII. */
    public static String format(String format, Object... args) {
        return String.format(Locale.US, format, args);
    }

    /** seconds as "mm:ss", for example 75 gives "01:15". */
    public static String makeTimeString(int seconds) {
        // Negative seconds clamp to zero and give "00:00".
        if (seconds < 0) {
            seconds = 0;
        }
        // Minutes are not capped at 59: 3600 gives "60:00".
        return format("%02d:%02d", seconds / 60, seconds % 60);
    }
}
