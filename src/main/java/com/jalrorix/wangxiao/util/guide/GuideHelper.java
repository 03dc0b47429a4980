/*
 * Shows a coach-mark popup below an anchor view, and the static current field tracks the popup on
 * screen. showSpecialWxGuide returns early if the activity is missing or finishing, or if the
 * guide's preference key is already set. Otherwise it hides any earlier popup, wraps a padded
 * white-on-dark TextView in a PopupWindow, shows it, and stores the key. Tapping the text, or
 * calling hideGuide, dismisses the popup and clears current.
 */
package com.jalrorix.wangxiao.util.guide;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalrorix.util.PreferenceUtil;
import com.jalrorix.util.Utils;

/**
 * Shows coach marks next to a view; a tap hides them.
 */
public class GuideHelper {
    /**
     * The popup now on screen, or null; it is static, so it keeps a reference to the popup's views
     * until hideGuide clears it.
     */
    private static PopupWindow current;

    public static void hideGuide() {
        if (current != null) {
            current.dismiss();
            current = null;
        }
    }

    /** Shows the guide below anchor, once per install; throws if the anchor is not in a window. */
    public static void showSpecialWxGuide(Activity activity, View anchor, GuideInfo info) {
        if (activity == null || anchor == null || activity.isFinishing()
                || PreferenceUtil.getBoolean(activity, info.key)) {
            return;
        }
        // The earlier guide is dismissed first, so two guides do not stack.
        hideGuide();
        TextView text = new TextView(activity);
        text.setText(info.text);
        text.setTextColor(Color.WHITE);
        text.setBackgroundColor(0xcc000000);
        int padding = Utils.dp2px(activity, 8);
        text.setPadding(padding, padding, padding, padding);
        final PopupWindow popup = new PopupWindow(text, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setOutsideTouchable(true);
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideGuide();
            }
        });
        popup.showAsDropDown(anchor);
        current = popup;
        // The key is stored only after showAsDropDown returns, so if showing throws, the guide can
        // appear next time.
        PreferenceUtil.putBoolean(activity, info.key, true);
    }
}
