package com.jalrorix.wangxiao;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Gravity;
import android.widget.TextView;

import com.jalrorix.tools.LoggerUtil;
import com.jalrorix.wangxiao.bean.Room;
import com.jalrorix.wangxiao.event.FinishExerciseEvent;
import com.jalrorix.wangxiao.event.NewEnterEvent;
import com.valletix.wangxiao_plugin.InteruptFragment;
import com.valletix.wangxiao_plugin.InteruptFragmentNew;

import schoolserver.SchoolServer;

/**
 * The live class: runs the schedule's stages one after the other, each for its duration, shows
 * the plug-in screen of the stage and feeds it the time left and the room's events.
 */
public class WangXiaoActivity extends BaseActivity implements SchoolServer.Listener {
    public static final String STAGE_INTERRUPT = "中断答题中";

    private final Handler ticker = new Handler();
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            int secondsLeft = currentStage.duration - (++ticks);
            if (shown instanceof BaseFragment) {
                ((BaseFragment) shown).onStageTimeTick(currentStage, secondsLeft);
            }
            if (secondsLeft <= 0) {
                enterStage(currentStage.index + 1);
            } else {
                ticker.postAtTime(this, stageStart + (ticks + 1) * 1000L);
            }
        }
    };
    /** uptime at the start of the stage, and the seconds ticked since */
    private long stageStart;
    private int ticks;
    private TextView stageView;
    private MediaPlayer bgMusic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stageView = new TextView(this);
        stageView.setGravity(Gravity.CENTER);
        stageView.setTextSize(24);
        setContentView(stageView);
        server.connect(this);
        enterStage(0);
    }

    @Override
    protected void onDestroy() {
        ticker.removeCallbacks(tick);
        stopStageBgMusic();
        super.onDestroy();
    }

    /** Moves to the stage with that index; past the last stage the class is over. */
    @Override
    public void enterStage(int index) {
        super.enterStage(index);
        ticker.removeCallbacks(tick);
        stopStageBgMusic();
        if (currentStage == null) {
            LoggerUtil.d("class over");
            showFragment(null);
            finish();
            return;
        }
        LoggerUtil.d("stage " + currentStage.index + " " + currentStage.name + " " + currentStage.duration + "s");
        stageView.setText(currentStage.name);
        stageStart = SystemClock.uptimeMillis();
        ticks = 0;
        if (STAGE_INTERRUPT.equals(currentStage.name) && useOldVersion) {
            InteruptFragment fragment = new InteruptFragment();
            fragment.setExerciseList(currentStage.exercises);
            showFragment(fragment);
        } else if (STAGE_INTERRUPT.equals(currentStage.name)) {
            InteruptFragmentNew fragment = new InteruptFragmentNew();
            fragment.setExerciseList(currentStage.exercises);
            showFragment(fragment);
        } else {
            showFragment(null);
        }
        ticker.postAtTime(tick, stageStart + 1000);
    }

    @Override
    public void onServerEvent(Object event) {
        if (event instanceof FinishExerciseEvent) {
            callShown("handleEvent", event);
        } else if (event instanceof NewEnterEvent) {
            Room.User user = ((NewEnterEvent) event).user;
            if (roomData.getUser(user.id) == null) {
                roomData.users.add(user);
            } else {
                roomData.getUser(user.id).living = user.living;
            }
            callShown("onUserJoin", event);
        }
    }

    /** Saves the quiz's own picture of itself. */
    @Override
    public void onScreenCut() {
        Bitmap bitmap = (Bitmap) callShown("getScreenShot");
        if (bitmap != null) {
            saveScreenShot(bitmap);
        }
    }

    /** Plays the music of a stage (asset "<stage>.mp3") over and over until the stage ends. */
    public void playStageBgMusic(String stageName) {
        stopStageBgMusic();
        MediaPlayer player = new MediaPlayer();
        try {
            AssetFileDescriptor afd = getAssets().openFd(stageName + ".mp3");
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.seekTo(0);
                    mp.start();
                }
            });
            player.prepare();
            player.start();
            bgMusic = player;
        } catch (Exception e) {
            LoggerUtil.e("cannot play stage music " + stageName + ": " + e);
            player.release();
        }
    }

    private void stopStageBgMusic() {
        if (bgMusic != null) {
            bgMusic.release();
            bgMusic = null;
        }
    }
}
