package com.jalrorix.wangxiao;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrorix.tools.LoggerUtil;
import com.jalrorix.tools.WebViewUtil;
import com.jalrorix.wangxiao.bean.Races;
import com.jalrorix.wangxiao.bean.Room;
import com.jalrorix.wangxiao.event.FinishExerciseEvent;
import com.jalrorix.wangxiao.event.LongpollEvent;
import com.jalrorix.wangxiao.event.NewEnterEvent;
import com.valletix.wangxiao_plugin.CompetitionFragment;
import com.valletix.wangxiao_plugin.CompetitionResultFragment;
import com.valletix.wangxiao_plugin.InteruptFragment;
import com.valletix.wangxiao_plugin.InteruptFragmentNew;
import com.valletix.wangxiao_plugin.RaceExerciseFragment;

import java.util.List;

import schoolserver.SchoolServer;

/**
 * The live class: runs the schedule's stages one after the other, each for its duration, shows
 * the plug-in screen of the stage and feeds it the time left and the room's events.
 */
public class WangXiaoActivity extends BaseActivity implements SchoolServer.Listener {
    /**
     * Must equal the stage name in the schedule exactly; it alone picks the interrupt screen.
     */
    public static final String STAGE_INTERRUPT = "中断答题中";

    private final Handler ticker = new Handler();
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // ticks is raised before use, so a 60 s stage shows 59 on its first tick and 0 on its
            // 60th, when it ends.
            int secondsLeft = currentStage.duration - (++ticks);
            if (shown instanceof BaseFragment) {
                ((BaseFragment) shown).onStageTimeTick(currentStage, secondsLeft);
            }
            if (races != null) {
                raceTick();
            }
            // A stage of 0 s or less ends on its first tick.
            if (secondsLeft <= 0) {
                enterStage(currentStage.index + 1);
            } else {
                // Timed from stageStart, not from now, so late ticks don't add up: tick n always
                // aims at stageStart + n s.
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
        // No tick may run on a destroyed activity.
        ticker.removeCallbacks(tick);
        stopStageBgMusic();
        super.onDestroy();
    }

    /** Moves to the stage with that index; past the last stage the class is over. */
    @Override
    public void enterStage(int index) {
        super.enterStage(index);
        // Called from a tick or from outside, so any pending tick is dropped first; otherwise two
        // tick chains would run.
        ticker.removeCallbacks(tick);
        stopStageBgMusic();
        // No stage left: the tick is not posted again, so nothing runs after finish().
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
        // Cleared so raceTick runs only while the race stage set it again.
        races = null;
        if (STAGE_INTERRUPT.equals(currentStage.name) && useOldVersion) {
            InteruptFragment fragment = new InteruptFragment();
            fragment.setExerciseList(currentStage.exercises);
            showFragment(fragment);
        } else if (STAGE_INTERRUPT.equals(currentStage.name)) {
            InteruptFragmentNew fragment = new InteruptFragmentNew();
            fragment.setExerciseList(currentStage.exercises);
            showFragment(fragment);
        } else if (STAGE_RACE.equals(currentStage.name) && server.getRaces() != null) {
            enterRaceStage();
        } else {
            showFragment(null);
        }
        // In a race stage ticks and stageStart were moved together, so this is still one second
        // from now: with elapsed 30 it aims at stageStart + 31 s.
        ticker.postAtTime(tick, stageStart + (ticks + 1) * 1000L);
    }

    @Override
    public void onServerEvent(Object event) {
        if (event instanceof FinishExerciseEvent) {
            callShown("handleEvent", event);
        } else if (event instanceof NewEnterEvent) {
            Room.User user = ((NewEnterEvent) event).user;
            // A known user keeps their other fields; only living is updated. The screen hears of
            // it after roomData changed.
            if (roomData.getUser(user.id) == null) {
                roomData.users.add(user);
            } else {
                roomData.getUser(user.id).living = user.living;
            }
            callShown("onUserJoin", event);
        } else if (event instanceof LongpollEvent) {
            callShown("onLongpollMessage", event);
        }
    }

    /** Saves the quiz's own picture of itself. */
    @Override
    public void onScreenCut() {
        // Nothing is saved when the screen gives no picture.
        Bitmap bitmap = (Bitmap) callShown("getScreenShot");
        if (bitmap != null) {
            saveScreenShot(bitmap);
        }
    }

    /** Plays the music of a stage (asset "<stage>.mp3") over and over until the stage ends. */
    public void playStageBgMusic(String stageName) {
        // Only one stage music plays at a time.
        stopStageBgMusic();
        MediaPlayer player = new MediaPlayer();
        try {
            AssetFileDescriptor afd = getAssets().openFd(stageName + ".mp3");
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            // Looped by seeking back on completion.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.seekTo(0);
                    mp.start();
                }
            });
            player.prepare();
            player.start();
            // Kept only once started; on failure the player is released and bgMusic stays null.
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

    // ---- the race stage: knockout races one after the other from the stage's start. While a race
    // waits (state 1) the lobby shows (CompetitionFragment), while it is answered (2) a new
    // RaceExerciseFragment, then its result (3, CompetitionResultFragment); after the last race the
    // lobby shows the student's statistics.
    public static final String STAGE_RACE = "课前预习";

    private Races races;
    private Races.Result[] raceResults;
    private int raceIndex;
    private int raceState;
    private int raceCountdown;
    private TextView countDownView;

    private void enterRaceStage() {
        races = server.getRaces();
        // One slot per race, filled as results are fetched.
        raceResults = new Races.Result[races.races.size()];
        // a student who comes late enters the stage that many seconds in
        ticks = races.elapsed;
        stageStart -= races.elapsed * 1000L;
        computeRace();
        showRaceScreen(true);
    }

    /** Works out the race at this second of the stage (ticks), its state and the seconds left in it. */
    private void computeRace() {
        // Races lie end to end; end is the stage second at which race i ends. With wait 10,
        // exercise 20, result 5, race 0 spans ticks 0 to 34: at tick 5 the countdown is 30 (>25,
        // state 1), at 12 it is 23 (state 2), at 31 it is 4 (state 3).
        int end = 0;
        for (int i = 0; i < races.races.size(); i++) {
            Races.Race race = races.races.get(i);
            end += race.wait_duration + race.exercise_duration + race.show_result_duration;
            if (ticks < end) {
                raceIndex = i;
                raceCountdown = end - ticks;
                raceState = raceCountdown > race.exercise_duration + race.show_result_duration ? 1
                        : raceCountdown > race.show_result_duration ? 2 : 3;
                return;
            }
        }
        // Past the last race: index -1, state 0, countdown 0.
        raceIndex = -1;
        raceState = 0;
        raceCountdown = 0;
    }

    private void raceTick() {
        // The old race and state are kept to see what this second changed.
        int index = raceIndex;
        int state = raceState;
        computeRace();
        // the screen shown gets this second first, so a last question's time-out is submitted
        // before the race's result
        if (index != -1 && index == raceIndex) {
            callShown("onRaceTimeTick", getCurrentRace(), raceCountdown);
        }
        // A new screen only on a change; the lobby's race setup runs only when the race itself
        // changed.
        if (index != raceIndex || state != raceState) {
            showRaceScreen(index != raceIndex);
        }
    }

    private void showRaceScreen(boolean raceChanged) {
        // Every screen change hides the big countdown.
        showCountDownTime(0);
        if (raceChanged && raceIndex != -1) {
            // Earlier races whose results were never fetched, e.g. after a late entry, are fetched
            // now.
            for (int i = 0; i < raceIndex; i++) {
                if (raceResults[i] == null) {
                    raceResults[i] = server.getRaceResult(i);
                }
            }
            // the student takes part when the race is still waiting or on its first question, as
            // RaceExerciseFragment lets everyone answer that one; else watches it. A race without
            // questions is only waited for.
            Races.Race race = getCurrentRace();
            // Taking part while the countdown exceeds result + exercise - first: with result 5,
            // exercise 20, first question 8, while it is above 17. With no questions first is 0,
            // so only during the wait.
            int first = race.exercises == null || race.exercises.isEmpty() ? 0 : race.exercises.get(0).max_duration;
            server.enterRace(raceIndex, raceCountdown > race.show_result_duration + race.exercise_duration - first);
        }
        LoggerUtil.d("race " + raceIndex + " state " + raceState + ", " + raceCountdown + "s left");
        if (raceIndex == -1) {
            showFragment(new CompetitionFragment());
            callShown("onGetRaceStatistics", server.getRaceStatistics());
        } else if (raceState == 1) {
            showFragment(new CompetitionFragment());
        } else if (raceState == 2) {
            showFragment(new RaceExerciseFragment());
        } else {
            // Fetched each time the result state is entered, replacing a stored one.
            raceResults[raceIndex] = server.getRaceResult(raceIndex);
            showFragment(new CompetitionResultFragment());
            callShown("onGetRaceResult", raceResults[raceIndex]);
        }
        // A new screen gets the countdown at once instead of on the next tick.
        if (raceIndex != -1) {
            callShown("onRaceTimeTick", getCurrentRace(), raceCountdown);
        }
    }

    public Races.Rule getRule() {
        return races == null ? null : races.rule;
    }

    public List<Races.Race> getRaces() {
        return races == null ? null : races.races;
    }

    /** 0-based; -1 after the last race. */
    public int getCurrentRaceIndex() {
        return raceIndex;
    }

    public Races.Race getCurrentRace() {
        return races == null || raceIndex == -1 ? null : races.races.get(raceIndex);
    }

    /** 1 waiting, 2 answering, 3 result. */
    public int getRaceState() {
        return raceState;
    }

    /** Seconds left in the current race: its wait, answering and result. */
    public int getRaceCountdown() {
        return raceCountdown;
    }

    /** The student's revive cards left in the current race; negative once knocked out. */
    public int getMyCurrentChance() {
        Races.Race race = getCurrentRace();
        // 0 when no race is current.
        return race == null ? 0 : race.me.chances;
    }

    /** The results of the races so far, by race index. */
    public Races.Result[] getRaceResults() {
        return raceResults;
    }

    /** The big countdown over the lobby in the last seconds before answering; 0 or less hides it. */
    public void showCountDownTime(int seconds) {
        // Made once and laid over the content; bringToFront keeps it above screens shown later.
        if (countDownView == null) {
            countDownView = new TextView(this);
            countDownView.setGravity(Gravity.CENTER);
            countDownView.setTextSize(120);
            countDownView.setTextColor(0xFFFFD54F);
            countDownView.setBackgroundColor(0x66000000);
            addContentView(countDownView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        countDownView.setText(String.valueOf(seconds));
        countDownView.setVisibility(seconds > 0 ? View.VISIBLE : View.GONE);
        countDownView.bringToFront();
    }

    public void postRaceMessage(String json) {
        server.postRaceMessage(json);
    }

    /** Saves a picture of the race result shown, for sharing. */
    public void shareRaceImage(Races.Winner winner) {
        View view = shown == null ? null : shown.getView();
        // A view not laid out yet has width 0, which Bitmap.createBitmap rejects; nothing is
        // saved.
        if (view == null || view.getWidth() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // A winner without reward is logged with score 0.
        LoggerUtil.d("share race result of " + winner.name + ", score " + (winner.reward == null ? 0 : winner.reward.score));
        saveScreenShot(bitmap);
    }

    /** Opens the lesson's preview page. */
    public void showPreview() {
        WebViewUtil.openView(races.preview_url);
    }
}
