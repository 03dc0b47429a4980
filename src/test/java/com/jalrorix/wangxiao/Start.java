package com.jalrorix.wangxiao;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valletix.wangxiao_plugin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.Reader;
import java.util.concurrent.TimeUnit;

/**
 * The start: runs the class in the class-data file -Ddata (default samples/live-class.json) in
 * the activity it names, in simulated seconds (-Dseconds, default: the whole schedule, or 10 s
 * for a file without one); the plug-in is instrumented so that its clock is the simulated one. The
 * school-server stand-in prints what it receives and sends; the student taps the first option of
 * one question and the second of the next, 3 s after each shows; a screenshot goes to
 * target/screens/ every -Dshot seconds (default 3).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", instrumentedPackages = "com.valletix.wangxiao_plugin")
public class Start {

    @Test
    public void run() throws Exception {
        String data = System.getProperty("data", "samples/live-class.json");
        JsonObject json;
        Reader reader = new FileReader(data);
        try {
            json = JsonParser.parseReader(reader).getAsJsonObject();
        } finally {
            reader.close();
        }
        int seconds = Integer.getInteger("seconds", 0);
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
        // sounds "play" for 300 ms
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(300, 0);
            }
        });

        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(json.get("activity").getAsString());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type)
                .putExtra(BaseActivity.EXTRA_DATA, new File(data).getAbsolutePath());
        System.out.println("[start] " + type.getSimpleName() + " with " + data + " for " + seconds + " s");
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();

        View lastChoice = null;
        int shownFor = 0;
        int answered = 0;
        for (int second = 1; second <= seconds && !activity.isFinishing(); second++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            TextView timer = activity.findViewById(R.id.interupt_timer);
            System.out.println("[start] " + second + " s" + (timer != null ? "  timer " + timer.getText() : ""));
            View choice = activity.findViewById(R.id.choice1);
            if (choice != lastChoice) {
                lastChoice = choice;
                shownFor = 0;
            } else if (choice != null && ++shownFor == 3) {
                View pick = answered % 2 == 0 ? choice : activity.findViewById(R.id.choice2);
                System.out.println("[start] the student taps option " + (answered % 2 + 1));
                pick.performClick();
                answered++;
            }
            if (second % shot == 0) {
                save(activity, new File(screens, String.format("%03d.png", second)));
            }
        }
        System.out.println("[start] done; screens in " + screens);
    }

    private static void save(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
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
