/*
 * A hold-to-record microphone button. A touch posts the longPress runnable after the system
 * long-press timeout. Only if the finger stays down that long is the view marked pressed and
 * onLongPressStart called. Up or cancel removes the pending runnable. If the long press had begun,
 * up or cancel also clears the state and calls onLongPressStop, so a quick tap calls neither
 * callback.
 */
package com.jalrorix.wangxiao.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * The microphone button: holding it down records, letting go stops. Disabled, it does nothing.
 */
public class AudioScoreView extends ImageView {
    private OnLongPressCallback callback;
    /**
     * True from onLongPressStart until the up or cancel that follows; onLongPressStop is called
     * only while it is set.
     */
    private boolean pressing;
    private final Runnable longPress = new Runnable() {
        @Override
        public void run() {
            pressing = true;
            setPressed(true);
            if (callback != null) {
                callback.onLongPressStart();
            }
        }
    };

    public interface OnLongPressCallback {
        void onLongPressStart();

        void onLongPressStop();
    }

    public AudioScoreView(Context context) {
        super(context);
    }

    public AudioScoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AudioScoreView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setLongPressCallback(OnLongPressCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The down is consumed so this view receives the later up or cancel; the runnable
                // fires only if nothing removes it within the timeout.
                postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Removing the runnable first stops a long press that has not begun from starting
                // after the finger is lifted.
                removeCallbacks(longPress);
                if (pressing) {
                    pressing = false;
                    setPressed(false);
                    if (callback != null) {
                        callback.onLongPressStop();
                    }
                }
                return true;
        }
        // Moves and other actions are consumed without any effect.
        return true;
    }
}
