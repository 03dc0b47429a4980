package com.jalrorix.wangxiao;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valletix.wangxiao_plugin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The start: runs the class in the class-data file -Ddata (default samples/live-class.json) in
 * the activity it names, in simulated seconds (-Dseconds, default: the whole schedule, or 10 s
 * for a file without one); the plug-in is instrumented so that its clock is the simulated one. The
 * school-server stand-in prints what it receives and sends; the student taps the first option of
 * one question and the second of the next, 3 s after each shows, and reads each read-aloud
 * question as the file's "reading" says (per question, the percent of each recording read aloud,
 * which the speech-engine stand-in scores), holding the microphone 1 s for each, then taps
 * submit; a screenshot goes to target/screens/ every -Dshot seconds (default 3). A review opens
 * at exercise -Dindex (0-based, default 0).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", instrumentedPackages = "com.valletix.wangxiao_plugin")
public class Start {

    @Test
    public void run() throws Exception {
        // The class-data file path is relative to the working directory the test runs in.
        String data = System.getProperty("data", "samples/live-class.json");
        JsonObject json;
        Reader reader = new FileReader(data);
        try {
            json = JsonParser.parseReader(reader).getAsJsonObject();
        } finally {
            reader.close();
        }
        // 0 means "not given", so the length is taken from the schedule below.
        int seconds = Integer.getInteger("seconds", 0);
        // The run lasts as long as the whole schedule: stages of 60 and 90 s give 150 s.
        if (seconds == 0 && json.has("schedule")) {
            for (com.google.gson.JsonElement stage : json.getAsJsonObject("schedule").getAsJsonArray("stages")) {
                seconds += stage.getAsJsonObject().get("duration").getAsInt();
            }
        }
        if (seconds == 0) {
            // no schedule (the verify screen): a short look
            seconds = 10;
        }
        int shot = Integer.getInteger("shot", 3);
        File screens = new File(System.getProperty("screens", "target/screens"));
        screens.mkdirs();
        // animation frames run as the simulated clock goes on, instead of moving it on themselves
        ShadowChoreographer.setPaused(true);
        // sounds "play" for 300 ms
        Helpers.soundsPlayFor(300);

        // the device: free storage, and a microphone that the student allowed and reads into
        Helpers.allowRecording();
        // One queue of percents per read-aloud question, in file order; e.g. [[40,80],[100]] gives
        // two questions, the first read twice.
        Deque<Deque<Integer>> reading = new ArrayDeque<>();
        List<Integer> voice = new ArrayList<>();
        if (json.has("reading")) {
            for (JsonElement question : json.getAsJsonArray("reading")) {
                Deque<Integer> attempts = new ArrayDeque<>();
                for (JsonElement percent : question.getAsJsonArray()) {
                    attempts.add(percent.getAsInt());
                    // The same percents flattened, e.g. 40, 80, 100, because the loop below
                    // presses the microphone in exactly this order.
                    voice.add(percent.getAsInt());
                }
                reading.add(attempts);
            }
        }
        Microphone.speak(voice.toArray(new Integer[0]));

        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(json.get("activity").getAsString());
        System.out.println("[start] " + type.getSimpleName() + " with " + data + " for " + seconds + " s");
        Activity activity = Helpers.launch(type, new Intent().putExtra(ReviewActivity.EXTRA_INDEX, Integer.getInteger("index", 0)), data);

        View lastMic = null;
        Deque<Integer> attempts = null;
        boolean recording = false;
        View lastChoice = null;
        int shownFor = 0;
        int answered = 0;
        // Stops early once the activity finishes, e.g. after the last question or a back press.
        for (int second = 1; second <= seconds && !activity.isFinishing(); second++) {
            // in steps of 50 ms: a paused Choreographer draws one animation frame per step
            for (int step = 0; step < 20; step++) {
                // 20 steps of 50 ms make one simulated second.
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            }
            View timer = activity.findViewById(R.id.interupt_timer);
            System.out.println("[start] " + second + " s" + (timer instanceof TextView ? "  timer " + ((TextView) timer).getText() : ""));
            View choice = activity.findViewById(R.id.choice1);
            // A different choice1 view means a new question, so the 3-second count starts again.
            if (choice != lastChoice) {
                lastChoice = choice;
                shownFor = 0;
            } else if (choice != null && ++shownFor == 3) {
                // Alternates by questions answered: first option, then second, then first again.
                View pick = answered % 2 == 0 ? choice : activity.findViewById(R.id.choice2);
                System.out.println("[start] the student taps option " + (answered % 2 + 1));
                pick.performClick();
                answered++;
            }
            View mic = activity.findViewById(R.id.audio_socre_btn);
            if (mic != lastMic) {
                lastMic = mic;
                // The next question's attempts are taken only when the microphone view changes, so
                // each question consumes one entry of "reading".
                attempts = mic == null ? null : reading.poll();
            } else if (recording) {
                System.out.println("[start] the student lets go of the microphone");
                // The microphone was pressed on the previous second, so each recording is held 1
                // s.
                Microphone.release(mic);
                recording = false;
            } else if (attempts != null && !attempts.isEmpty() && mic.isEnabled()) {
                System.out.println("[start] the student holds the microphone and reads " + attempts.poll() + "% aloud");
                Microphone.press(mic);
                recording = true;
            } else if (attempts != null && activity.findViewById(R.id.audio_score_submit).isEnabled()) {
                System.out.println("[start] the student taps submit");
                activity.findViewById(R.id.audio_score_submit).performClick();
                // Cleared so submit is tapped once per question, after all its attempts.
                attempts = null;
            }
            if (second % shot == 0) {
                // Zero-padded names, e.g. 009.png before 012.png, so the files sort in time order.
                save(activity, new File(screens, String.format("%03d.png", second)));
            }
        }
        System.out.println("[start] done; screens in " + screens);
    }

    private static void save(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Before the first layout the window has no size, and a zero-width bitmap cannot be
        // created.
        if (root.getWidth() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
}
