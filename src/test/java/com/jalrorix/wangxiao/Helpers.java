package com.jalrorix.wangxiao;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.jalrorix.util.FileUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the activity tests share: starting a host activity on a class-data file, the device, and reading the screen. */
class Helpers {

    /** The live class on a class-data file of the tests (a resource, e.g. "/live/open.json"). */
    static WangXiaoActivity live(String fixture) throws Exception {
        return launch(WangXiaoActivity.class, fixture);
    }

    /** The activity on a class-data file of the tests (a resource). */
    static <T extends Activity> T launch(Class<T> type, String fixture) throws Exception {
        // A missing resource fails here with a NullPointerException. File(URI) needs the resource
        // unpacked on disk.
        return launch(type, new Intent(), new File(Helpers.class.getResource(fixture).toURI()).getPath());
    }

    /** The activity, started with the intent's extras, on the class-data file at the path. */
    static <T extends Activity> T launch(Class<T> type, Intent intent, String data) {
        // The activity reads the class-data path from this extra, made absolute.
        intent.setClass(RuntimeEnvironment.getApplication(), type)
                .putExtra(BaseActivity.EXTRA_DATA, new File(data).getAbsolutePath());
        // setup() creates, starts and resumes the activity and makes it visible, so views can be
        // found and clicked at once.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void idle(int seconds) {
        // Runs main-looper tasks due within the given time, advancing the simulated clock.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    /** Each sound plays for the given time. */
    static void soundsPlayFor(final int millis) {
        // Applies to every data source: the given duration, with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(millis, 0);
            }
        });
    }

    /** A device with free storage whose microphone the student allowed. */
    static void allowRecording() {
        // Total, free and available blocks of the cache directory are all 100000, so free-space
        // checks pass.
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getCacheDir(), 100000, 100000, 100000);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /** Whether the host was asked to play the sound. */
    static boolean played(String sound) {
        // Depends on the host logging "playSound " followed by the file name under the "wangxiao"
        // tag.
        return logged("playSound " + sound);
    }

    /** Whether the host logged the message. */
    static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("wangxiao")) {
            // An exact match. A message with extra text does not count.
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The text of a LabelView. */
    static String label(Activity activity, int id) {
        return label(activity.getWindow().getDecorView(), id);
    }

    static String label(View parent, int id) {
        // Reads the private mText field by reflection. Renaming that field breaks these tests.
        return ReflectionHelpers.getField(parent.findViewById(id), "mText");
    }

    /** The cells' covers of a HeadGridView. */
    static Drawable[] covers(Activity activity, int id) {
        // The private itemCovers field, read by reflection.
        return ReflectionHelpers.getField(activity.findViewById(id), "itemCovers");
    }

    /** The drawable resource a drawable was made from. */
    static int res(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    /** Whether the (animated) drawable of the ImageView runs. */
    static boolean running(Activity activity, int id) {
        // Throws ClassCastException if the drawable is not Animatable.
        return ((Animatable) ((ImageView) activity.findViewById(id)).getDrawable()).isRunning();
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static View contentOf(Dialog dialog) {
        // The first child of the content frame is the view the dialog was given.
        return ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** A picture of the screen, and nothing else, was saved. */
    static void assertPictureSaved(Activity activity) {
        // Fails if the cache directory holds any other file, and throws if the directory is
        // missing.
        File[] saved = FileUtil.getFileCacheDir(activity).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".png") && saved[0].length() > 0);
    }

    static void assertAnswer(JsonObject post, int exercise, String answer, boolean correct, int score) {
        assertEquals("answer", post.get("kind").getAsString());
        assertEquals(exercise, post.get("exercise_id").getAsInt());
        assertEquals(answer, post.get("user_answer").getAsString());
        assertEquals(correct, post.get("is_correct").getAsBoolean());
        assertEquals(score, post.get("score").getAsInt());
        // Only checks that some time was spent, since the amount depends on the clock.
        assertTrue(post.get("time_consume").getAsLong() > 0);
    }
}
