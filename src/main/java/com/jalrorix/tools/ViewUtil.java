package com.jalrorix.tools;

import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;

public class ViewUtil {

    /** Widens the view's touch area by amount px on each side, through its parent. */
    public static void expandTouchArea(final View view, final int amount) {
        final View parent = (View) view.getParent();
        if (parent == null) {
            return;
        }
        // Posted so that the hit rect is read after layout, once the view's bounds are known.
        parent.post(new Runnable() {
            @Override
            public void run() {
                Rect rect = new Rect();
                view.getHitRect(rect);
                rect.inset(-amount, -amount);
                // A parent holds only one delegate, so a later call for another child replaces
                // this one.
                parent.setTouchDelegate(new TouchDelegate(rect, view));
            }
        });
    }
}
