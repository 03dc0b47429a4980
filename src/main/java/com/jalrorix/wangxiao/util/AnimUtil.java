/*
 * Scale animation helper where both axes grow from 0 to 1 together, and the overshoot interpolator
 * carries the view briefly past full size before it settles.
 */
package com.jalrorix.wangxiao.util;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.OvershootInterpolator;

public class AnimUtil {

    /** Pops the view in from nothing to full size over duration ms. */
    public static void animScale(View view, long duration, Animator.AnimatorListener listener) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(view, View.SCALE_X, 0f, 1f),
                ObjectAnimator.ofFloat(view, View.SCALE_Y, 0f, 1f));
        set.setDuration(duration);
        set.setInterpolator(new OvershootInterpolator());
        // The listener may be null, and then no start, end or cancel callbacks are delivered.
        if (listener != null) {
            set.addListener(listener);
        }
        set.start();
    }
}
