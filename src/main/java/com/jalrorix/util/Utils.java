/*
 * Screen helpers that convert dp to px and read the screen size; isTablet and format are handed
 * straight to WxUtils.
 */
package com.jalrorix.util;

import android.content.Context;
import android.util.DisplayMetrics;

import com.jalrorix.wangxiao.util.WxUtils;

public class Utils {

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 10.3 dp at density 2.0 gives
        // 20.6 + 0.5 = 21.1, which becomes 21.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static boolean isTablet(Context context) {
        return WxUtils.isTablet(context);
    }

    public static String format(String format, Object... args) {
        return WxUtils.format(format, args);
    }

    /** {width, height} of the screen in px */
    public static int[] getScreenWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Index 0 holds the width and index 1 the height, in pixels, for the current orientation.
        return new int[]{dm.widthPixels, dm.heightPixels};
    }
}
