package com.jalrorix.wangxiao;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;

import com.jalrorix.wangxiao.bean.Schedule;
import com.jalrorix.wangxiao.util.RxTimerUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the screens the host shows. activity is the host while attached, null otherwise; the
 * host ticks onStageTimeTick every second and reports its player through playStateChange.
 */
public abstract class BaseFragment extends Fragment implements Handler.Callback {
    protected BaseActivity activity;
    /**
     * Built on the main looper, so messages run on the UI thread. The default handleMessage
     * handles none of them.
     */
    protected Handler handler = new Handler(Looper.getMainLooper(), this);
    private final List<RxTimerUtil> delays = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof BaseActivity) {
            // Stays null when the fragment is attached to any other activity.
            activity = (BaseActivity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A null token removes every pending message and callback of this handler.
        handler.removeCallbacksAndMessages(null);
        for (RxTimerUtil delay : delays) {
            delay.cancel();
        }
        delays.clear();
    }

    public BaseActivity getBaseActivity() {
        return activity;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returning false leaves every message unhandled unless a subclass overrides this.
        return false;
    }

    /** Runs next after ms on the main thread, unless the fragment is destroyed first. */
    protected void delayHandle(long ms, RxTimerUtil.IRxNext next) {
        RxTimerUtil timer = new RxTimerUtil();
        // Kept so onDestroy can cancel it. Timers that have finished stay in the list until then.
        delays.add(timer);
        timer.timer(ms, next);
    }

    /** Every second of the current stage, with the seconds left in it. */
    public void onStageTimeTick(Schedule.Stage stage, int secondsUntilFinish) {
    }

    /** The host's player changed: ExoPlayer states, 3 ready, 4 ended. */
    public void playStateChange(boolean playWhenReady, int playbackState) {
    }
}
