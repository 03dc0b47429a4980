/*
 * Before any subclass code runs, onCreate opens a SchoolServer and reads the settings flags,
 * welcome, room and schedule from it; it also creates the shared ExoUtil player and SpeechEngine,
 * and onDestroy releases all three. Plug-in screens go into the content area through showFragment.
 * Speech-engine events reach them by reflection through callShown, while player changes reach
 * every attached BaseFragment by direct calls. onResume records the activity as the top one for
 * helpers such as WebViewUtil, and permission results are handed on to PermissionUtil.
 */
package com.jalrorix.wangxiao;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.JsonObject;
import com.jalrorix.commonlib.model.EvalResult;
import com.jalrorix.tools.LoggerUtil;
import com.jalrorix.tools.PermissionUtil;
import com.jalrorix.util.FileUtil;
import com.jalrorix.wangxiao.bean.Exercise;
import com.jalrorix.wangxiao.bean.Room;
import com.jalrorix.wangxiao.bean.Schedule;
import com.jalrorix.wangxiao.bean.Welcome;
import com.jalrorix.wangxiao.util.ExoUtil;

import schoolserver.SchoolServer;
import speechengine.SpeechEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Base of the host's screens: the settings of the class, the room and its stages, sounds,
 * dialogs, the shared player and the speech engine that the plug-in's fragments use. The class
 * data comes from the school's server; EXTRA_DATA names the class-data file its stand-in reads.
 */
public class BaseActivity extends AppCompatActivity implements ExoUtil.Listener, SpeechEngine.Callback {
    /**
     * Read in onCreate and passed to SchoolServer.open; if the open fails, the activity cannot
     * start.
     */
    public static final String EXTRA_DATA = "data";
    /** spoken numbers 1..6, played before each item of a sort exercise */
    public static final String[] NUM_AUDIO_FILE = {"asset:///num1.mp3", "asset:///num2.mp3",
            "asset:///num3.mp3", "asset:///num4.mp3", "asset:///num5.mp3", "asset:///num6.mp3"};
    /**
     * Window in ms within which playSoundThrottle drops a new sound.
     */
    private static final long SOUND_THROTTLE_MS = 500;
    /**
     * Held weakly so that a destroyed activity can still be collected; it is set only in onResume,
     * so it can point at a paused or finishing activity.
     */
    private static WeakReference<Activity> topActivity;

    /** TV build, driven by a remote */
    public boolean isOtt;
    /** large class: no groups */
    public boolean isBigClass;
    /**
     * Like the other flags, it comes from settings in onCreate and stays false when the key or the
     * settings object is absent.
     */
    public boolean isSchoolInstructor;
    /** screenshots allowed in the interrupt quiz */
    public boolean interruptCut;
    /** the old screens rather than the New ones */
    public boolean useOldVersion;
    /** on TV, reading is recorded by scanning this QR code */
    public String scan_url;
    /** the microphone can be used */
    public boolean audioPermission;
    /**
     * Set false in onResume and true in onPause.
     */
    public boolean isPaused;
    /**
     * Its id identifies the viewer in noStudent; submitExercise and uploadToOssAndServer need it
     * to be non-null.
     */
    public Welcome welcome;

    /**
     * Opened in onCreate and disconnected in onDestroy; subclasses can read further keys after
     * super.onCreate.
     */
    protected SchoolServer server;
    protected Room roomData;
    protected Schedule schedule;
    protected Schedule.Stage currentStage;
    /** the plug-in screen shown now, or null */
    protected Fragment shown;
    /**
     * Only changeFullscreen toggles it between 0 and 1.
     */
    private int screenMode;
    private ExoUtil exoUtil;
    private SpeechEngine engine;
    /**
     * Uptime in ms of the last sound played through playSoundThrottle; 0 until the first one.
     */
    private long lastThrottledSound;

    /**
     * Returns null before any activity has resumed or after the referenced one has been collected.
     */
    public static Activity getTopActivity() {
        return topActivity == null ? null : topActivity.get();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is both the context and the listener, so player changes come back through
        // onPlayerStateChanged.
        exoUtil = new ExoUtil(this, this);
        engine = new SpeechEngine(this);
        // The result of init arrives later through onEngineInit, which forwards it to the shown
        // screen.
        engine.init();
        // Records whether RECORD_AUDIO is granted at the moment of creation.
        audioPermission = PermissionUtil.checkPermission(this, Manifest.permission.RECORD_AUDIO);
        try {
            server = SchoolServer.open(getIntent().getStringExtra(EXTRA_DATA));
        } catch (IOException e) {
            // Turning the IOException into an unchecked exception crashes the start instead of
            // running on with a null server; the message carries the extra's value.
            throw new IllegalStateException("cannot read class data " + getIntent().getStringExtra(EXTRA_DATA), e);
        }
        JsonObject settings = server.get("settings", JsonObject.class);
        // Without a settings object, every flag stays false and scan_url stays null.
        if (settings != null) {
            isOtt = flag(settings, "isOtt");
            isBigClass = flag(settings, "isBigClass");
            isSchoolInstructor = flag(settings, "isSchoolInstructor");
            interruptCut = flag(settings, "interruptCut");
            useOldVersion = flag(settings, "useOldVersion");
            scan_url = settings.has("scan_url") ? settings.get("scan_url").getAsString() : null;
        }
        welcome = server.get("welcome", Welcome.class);
        roomData = server.get("room", Room.class);
        schedule = server.get("schedule", Schedule.class);
    }

    private static boolean flag(JsonObject settings, String name) {
        // A missing key reads as false rather than throwing.
        return settings.has(name) && settings.get(name).getAsBoolean();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
        // Set on every resume, so the most recently resumed BaseActivity is the one on top.
        topActivity = new WeakReference<Activity>(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the player and the engine and closes the server that onCreate opened.
        exoUtil.stop();
        engine.stop();
        server.disconnect();
    }

    /** Shows a plug-in screen over the activity's own view; null takes the shown one away. */
    protected void showFragment(Fragment fragment) {
        if (fragment != null) {
            // replace takes out whatever fragment is in the content container, and commitNow runs
            // at once, so the manager matches shown when this returns; no back-stack entry is
            // added, so Back does not undo it.
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        } else if (shown != null) {
            getSupportFragmentManager().beginTransaction().remove(shown).commitNow();
        }
        shown = fragment;
    }

    /**
     * Calls the shown screen's public method of that name, as the host calls the plug-in's
     * @Keep methods; screens without it are left alone. Returns the method's result.
     */
    protected Object callShown(String name, Object... args) {
        // Returns null when no screen is shown.
        if (shown == null) {
            return null;
        }
        // getMethods includes inherited public methods. The first one whose name and argument
        // count match is taken, without checking parameter types. For example, onEngineVolume(5)
        // sends a boxed Integer 5, which invoke unboxes for a handleEngineVolume(int).
        for (Method method : shown.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                try {
                    return method.invoke(shown, args);
                } catch (ReflectiveOperationException e) {
                    // Both an exception thrown inside the screen's method and an access failure
                    // are rethrown unchecked, so a failing handler reaches the engine callback
                    // that called it.
                    throw new IllegalStateException(name, e);
                }
            }
        }
        // Also returns null when no method matches, so to callers a void method looks the same as
        // an absent one.
        return null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Calling super first keeps the normal fragment dispatch; PermissionUtil then runs any
        // callback stored for this code.
        PermissionUtil.onRequestPermissionsResult(requestCode, grantResults);
    }

    // ---- device

    /** Devices too slow for the transitions. */
    public boolean isOldDevice() {
        // Below API 21.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    /** Less than 50 MB free for recordings. */
    public boolean isSpaceNotEnough() {
        StatFs stat = new StatFs(getCacheDir().getPath());
        // The limit is 50 × 1024 × 1024 = 52,428,800 bytes, measured on the filesystem that holds
        // the cache directory, where FileUtil keeps recordings.
        return stat.getAvailableBytes() < 50L * 1024 * 1024;
    }

    public void vibrator(long ms) {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // getSystemService can return null, so the check avoids a crash on devices without the
        // service.
        if (vibrator != null) {
            vibrator.vibrate(ms);
        }
    }

    /** 0 normal, 1 full screen */
    public int getScreenMode() {
        return screenMode;
    }

    public void changeFullscreen() {
        // Going from 0 to 1 hides the action bar and the status bar; going from 1 to 0 shows them
        // again.
        screenMode = screenMode == 0 ? 1 : 0;
        if (getSupportActionBar() != null) {
            if (screenMode == 1) {
                getSupportActionBar().hide();
            } else {
                getSupportActionBar().show();
            }
        }
        showStatusBar(screenMode == 0);
    }

    public void showStatusBar(boolean show) {
        if (show) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    // ---- sounds and player

    /** Plays a sound from the assets once. */
    public void playSound(String assetName) {
        LoggerUtil.d("playSound " + assetName);
        // Each call makes its own MediaPlayer, so sounds that overlap play together, and each
        // player releases itself when it finishes.
        final MediaPlayer player = new MediaPlayer();
        try {
            AssetFileDescriptor afd = getAssets().openFd(assetName);
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // MediaPlayer allows the descriptor to be closed as soon as setDataSource returns.
            afd.close();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            // prepare blocks until ready; this is a synchronous load of a local asset.
            player.prepare();
            player.start();
        } catch (Exception e) {
            LoggerUtil.e("cannot play sound " + assetName + ": " + e);
            // Any failure, such as a missing asset or a failed prepare, is logged and the player
            // released; nothing is thrown to the caller.
            player.release();
        }
    }

    /** Like playSound, but sounds that follow each other closely are dropped. */
    public void playSoundThrottle(String assetName) {
        long now = SystemClock.uptimeMillis();
        // With sounds asked for at 1000, 1300, 1600 and 1900 ms, the ones at 1000 and 1600 play
        // (1600 − 1000 = 600 ≥ 500) and the others are dropped.
        if (lastThrottledSound != 0 && now - lastThrottledSound < SOUND_THROTTLE_MS) {
            return;
        }
        // Only a sound that plays moves the time forward, so the window is measured from the last
        // sound that played.
        lastThrottledSound = now;
        playSound(assetName);
    }

    public ExoUtil getExoUtil() {
        return exoUtil;
    }

    public void playPause() {
        exoUtil.playPause();
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // Older support libraries can return null here when no fragment was ever added.
        if (fragments == null) {
            return;
        }
        for (Fragment fragment : fragments) {
            // Only attached BaseFragments hear of the change.
            if (fragment instanceof BaseFragment && fragment.isAdded()) {
                ((BaseFragment) fragment).playStateChange(playWhenReady, playbackState);
            }
        }
    }

    /** Plays a video full screen. */
    public void onVideoPlay(String url, String title) {
        // Stops the shared player first so that the two do not play at once.
        exoUtil.stop();
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // The video plays in its own VideoView, separate from ExoUtil, and the dialog closes
        // itself when playback ends.
        VideoView videoView = new VideoView(this);
        dialog.setContentView(videoView);
        dialog.setTitle(title);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                dialog.dismiss();
            }
        });
        videoView.setVideoURI(Uri.parse(url));
        dialog.show();
        videoView.start();
    }

    // ---- dialogs

    public void showDialog(String title, String message, String button, View.OnClickListener listener) {
        makeDialog(title, message, button, listener);
    }

    /** showDialog with the text aligned left, for longer texts. */
    public void showContentLeftDialog(String title, String message, String button, View.OnClickListener listener) {
        AlertDialog dialog = makeDialog(title, message, button, listener);
        // This lookup works only because makeDialog has already shown the dialog, which inflates
        // the message view.
        TextView text = (TextView) dialog.findViewById(android.R.id.message);
        if (text != null) {
            text.setGravity(Gravity.START);
        }
    }

    private AlertDialog makeDialog(String title, String message, String button, final View.OnClickListener listener) {
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button, null)
                .create();
        // The dialog must be shown first: getButton returns null until then.
        dialog.show();
        // This listener replaces the button's default one, so the dialog is dismissed here before
        // the caller's listener gets the button view.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
        return dialog;
    }

    public void toast(String text) {
        android.widget.Toast.makeText(this, text, android.widget.Toast.LENGTH_SHORT).show();
    }

    // ---- room and stages

    public Room getRoomData() {
        return roomData;
    }

    public int getRoomUserCount() {
        // 0 when there is no room data or no user list.
        return roomData == null || roomData.users == null ? 0 : roomData.users.size();
    }

    /** No one but the viewer is in the room. */
    public boolean noStudent() {
        // Returns true when there is no room or no users, or when every user is either not living
        // or has the viewer's id; with welcome null, any living user counts. For example, a living
        // user with the viewer's id and another user who is not living give true.
        if (roomData != null && roomData.users != null) {
            for (Room.User user : roomData.users) {
                if (user.living && (welcome == null || user.id != welcome.id)) {
                    return false;
                }
            }
        }
        return true;
    }

    public Schedule.Stage getCurrentStage() {
        return currentStage;
    }

    public boolean isCurrentStage(String name) {
        // The name must not be null, since equals is called on it.
        return currentStage != null && name.equals(currentStage.name);
    }

    /** Moves the class to the stage with that index. */
    public void enterStage(int index) {
        // With 3 stages, index 3 or −1 clears the current stage instead of throwing.
        if (schedule == null || schedule.stages == null || index < 0 || index >= schedule.stages.size()) {
            currentStage = null;
            return;
        }
        currentStage = schedule.stages.get(index);
    }

    // ---- answers

    /** Reports one answer: correct, the answer text, the score it earns and the ms it took. */
    public void submitExercise(Exercise exercise, boolean correct, String answer, int score, long timeConsume) {
        // Sends currentStage as it is, which is null until a stage is entered.
        server.postAnswer(welcome.id, currentStage, exercise, correct, answer, score, timeConsume);
    }

    /** Uploads a scored recording of the exercise. */
    public void uploadToOssAndServer(EvalResult result, int exerciseId) {
        // The body holds the viewer's id, the exercise id, the float score and the recording's
        // path taken from the result.
        JsonObject body = new JsonObject();
        body.addProperty("user_id", welcome.id);
        body.addProperty("exercise_id", exerciseId);
        body.addProperty("score", result.score);
        body.addProperty("file", result.audio_path);
        server.post("recording", body);
    }

    // ---- speech engine

    public void setSingEngineType(String type) {
        engine.setType(type);
    }

    public boolean isEngineInited() {
        return engine.isInited();
    }

    /** Records into wavPath and scores the reading of refText; the result comes to the screen. */
    public void startSingEngine(String refText, long timeoutMs, String evalType, String wavPath, Object extra) {
        // The engine reports back through onEngineVolume and onEngineResult, which pass on to the
        // shown screen's handleEngineVolume and handleEngineResult.
        engine.start(refText, evalType, wavPath);
    }

    public void stopSingEngine() {
        engine.stop();
    }

    @Override
    public void onEngineInit(boolean inited) {
        // Screens that don't declare handleEngineInit with one parameter ignore it.
        callShown("handleEngineInit", inited);
    }

    @Override
    public void onEngineVolume(int volume) {
        callShown("handleEngineVolume", volume);
    }

    @Override
    public void onEngineResult(EvalResult result) {
        callShown("handleEngineResult", result);
    }

    // ---- screenshots

    /** Saves a picture of the screen. */
    public void onScreenCut() {
        View root = getWindow().getDecorView();
        // ARGB_8888 uses 4 bytes per pixel, so 1920 × 1080 is about 8.3 MB; createBitmap throws if
        // the window has no size yet.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        saveScreenShot(bitmap);
    }

    /** Writes the picture as a PNG into the files directory and returns the file. */
    protected File saveScreenShot(Bitmap bitmap) {
        // The millisecond timestamp gives each file its own name; the directory is created on
        // demand by FileUtil.
        File file = new File(FileUtil.getFileCacheDir(this), "screenshot_" + System.currentTimeMillis() + ".png");
        try {
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            LoggerUtil.d("screenshot saved " + file);
            toast("截图已保存");
        } catch (Exception e) {
            LoggerUtil.e("cannot save screenshot: " + e);
        }
        // The file is returned even when writing failed, in which case it may be absent or
        // incomplete.
        return file;
    }
}
