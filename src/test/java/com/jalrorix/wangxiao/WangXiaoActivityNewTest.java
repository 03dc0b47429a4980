package com.jalrorix.wangxiao;

import android.Manifest;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.jalrorix.util.FileUtil;
import com.jalrorix.util.Utils;
import com.jalrorix.wangxiao.util.guide.GuideHelper;
import com.valletix.wangxiao_base.LabelView;
import com.valletix.wangxiao_plugin.InteruptFragmentNew;
import com.valletix.wangxiao_plugin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import pl.droidsonroids.gif.GifDrawable;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The live class's interrupt quiz in the New UI (useOldVersion false), each job from a class-data file of its own. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class WangXiaoActivityNewTest {

    @Test
    public void eachChoiceKindMarksSubmitsAndMovesOn() throws Exception {
        WangXiaoActivity activity = launch("choices.json");
        List<JsonObject> posts = activity.server.getReceived();
        idle(2);
        assertTrue(activity.shown instanceof InteruptFragmentNew);
        // text choice: right
        activity.findViewById(R.id.choice1).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.choice1_result).getVisibility());
        assertTrue(played("03热身PK-正确.mp3"));
        activity.findViewById(R.id.choice2).performClick();
        assertEquals(1, posts.size());
        assertAnswer(posts.get(0), 1, "yes", true, 5);
        idle(1);
        // judge: wrong
        assertEquals("错", text(activity, R.id.choice2));
        activity.findViewById(R.id.choice2).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.choice2_result).getVisibility());
        assertTrue(played("03热身PK-错误.mp3"));
        assertAnswer(posts.get(1), 2, "错", false, 0);
        idle(1);
        // image choice: right
        assertNotNull(activity.findViewById(R.id.choice_img2));
        activity.findViewById(R.id.choice2).performClick();
        activity.findViewById(R.id.choice1).performClick();
        assertEquals(3, posts.size());
        assertAnswer(posts.get(2), 3, "http://localhost/b.png", true, 5);
    }

    @Test
    public void lettersAndWordsFillInOnTheAlphabeticalKeyboard() throws Exception {
        WangXiaoActivity activity = launch("keyboard.json");
        List<JsonObject> posts = activity.server.getReceived();
        idle(2);
        // letters: caps types a capital, delete takes back a wrong letter
        click(activity, R.id.key_caps);
        assertEquals("A", text(activity, R.id.key_a));
        click(activity, R.id.key_a);
        click(activity, R.id.key_caps);
        assertEquals("a", text(activity, R.id.key_a));
        click(activity, R.id.key_x);
        click(activity, R.id.key_del);
        click(activity, R.id.key_e);
        click(activity, R.id.input_next);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.input_result).getVisibility());
        assertAnswer(posts.get(0), 1, "[A]pple is r [e]d. \n", true, 5);
        idle(1);
        // words: tapping the second blank moves the typing there
        assertEquals("空格", text(activity, R.id.key_space));
        click(activity, R.id.key_a);
        click(activity, R.id.key_m);
        ViewGroup line = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.question_text_input)).getChildAt(0);
        line.getChildAt(3).performClick();
        for (int key : new int[]{R.id.key_p, R.id.key_u, R.id.key_p, R.id.key_i, R.id.key_l}) {
            click(activity, key);
        }
        click(activity, R.id.input_next);
        assertAnswer(posts.get(1), 2, "I  [am] a  [pupil]. \n", true, 5);
    }

    @Test
    public void capsLeftOnIsOffWithLowerCaseKeysOnTheNextQuestion() throws Exception {
        WangXiaoActivity activity = launch("caps.json");
        List<JsonObject> posts = activity.server.getReceived();
        idle(2);
        click(activity, R.id.key_caps);
        click(activity, R.id.key_a);
        click(activity, R.id.input_next);
        idle(1);
        assertEquals("b", text(activity, R.id.key_b));
        click(activity, R.id.key_b);
        click(activity, R.id.input_next);
        assertAnswer(posts.get(1), 2, "[b]\n", true, 5);
    }

    @Test
    public void numbersFillInOnTheKeypad() throws Exception {
        WangXiaoActivity activity = launch("numbers.json");
        List<JsonObject> posts = activity.server.getReceived();
        idle(2);
        for (int key : new int[]{R.id.key_3, R.id.key_dot, R.id.key_4, R.id.key_del, R.id.key_5, R.id.input_next}) {
            click(activity, key);
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.input_result).getVisibility());
        assertAnswer(posts.get(0), 1, "1.5 + 2 = [3.5]", true, 5);
    }

    @Test
    public void textFillBackAndImageSortsSendTheOrder() throws Exception {
        WangXiaoActivity activity = launch("sorts.json");
        List<JsonObject> posts = activity.server.getReceived();
        idle(2);
        // text: Mon, Wed into the first two slots; emptying the second slot frees Wed
        click(activity, R.id.sort_choice3);
        click(activity, R.id.sort_choice2);
        click(activity, R.id.sort_content2);
        click(activity, R.id.sort_choice1);
        click(activity, R.id.sort_choice2);
        click(activity, R.id.sort_next);
        assertAnswer(posts.get(0), 1, "[0,1,2]", true, 5);
        idle(1);
        // fill-back: an empty slot is sent as -1 and judged wrong
        click(activity, R.id.sort_choice2);
        click(activity, R.id.sort_next);
        assertAnswer(posts.get(1), 2, "[0,-1]", false, 0);
        idle(1);
        // images
        for (int item : new int[]{R.id.sort_choice2, R.id.sort_choice4, R.id.sort_choice1, R.id.sort_choice3, R.id.sort_next}) {
            click(activity, item);
        }
        assertAnswer(posts.get(2), 3, "[0,1,2,3]", true, 5);
    }

    @Test
    public void classmatesUpdateTheCountsAndTheFinishScreenShowsBothGroups() throws Exception {
        WangXiaoActivity activity = launch("classmates.json");
        idle(4);
        click(activity, R.id.choice1);
        idle(1);
        assertEquals(activity.getResources().getDrawable(R.drawable.wx_interrupt_icon_true).getConstantState(),
                ((ImageView) activity.findViewById(R.id.iv_result)).getDrawable().getConstantState());
        assertEquals("回答正确", text(activity, R.id.tv_result));
        long own = activity.server.getReceived().get(0).get("time_consume").getAsLong();
        assertEquals(Utils.format("耗时: %.1fs", own / 1000f), text(activity, R.id.tv_time));
        assertEquals("A", text(activity, R.id.tv_group_name_left));
        assertEquals("B", text(activity, R.id.tv_group_name_right));
        assertEquals("已完成: 1/2", text(activity, R.id.tv_left_complete_num));
        assertEquals("已完成: 1/1", text(activity, R.id.tv_right_complete_num));
        idle(2);
        assertEquals("已完成：2/2人", text(activity, R.id.tv_left_complete_num));
        RecyclerView mine = (RecyclerView) activity.findViewById(R.id.list_group_my);
        RecyclerView others = (RecyclerView) activity.findViewById(R.id.list_group_else);
        assertEquals(2, mine.getAdapter().getItemCount());
        assertEquals("me", ((TextView) mine.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        assertEquals("u2", ((TextView) mine.getChildAt(1).findViewById(R.id.tv_name)).getText().toString());
        assertEquals("3.0s", ((TextView) mine.getChildAt(1).findViewById(R.id.tv_time)).getText().toString());
        assertEquals("u3", ((TextView) others.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
    }

    @Test
    public void playAgainGuideOfAttachedAudioPointsAtItsIcon() throws Exception {
        WangXiaoActivity activity = launch("attached-audio.json");
        idle(4);
        PopupWindow guide = (PopupWindow) field(GuideHelper.class, "current").get(null);
        View anchor = ((WeakReference<View>) field(PopupWindow.class, "mAnchor").get(guide)).get();
        assertEquals(R.id.question_attach_image, anchor.getId());
    }

    @Test
    public void readAloudTapToStartTapToStopScoreReplayAndSubmit() throws Exception {
        WangXiaoActivity activity = launchToRecord("readaloud.json");
        List<JsonObject> posts = activity.server.getReceived();
        assertEquals("点击话筒，开始录音", text(activity, R.id.audio_score_tips));
        record(activity, LOUD);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.audio_socre_result_bg).getVisibility());
        assertEquals("100", label(activity, R.id.audio_socre_result_text));
        assertEquals("朗读分数越高得分越高！请在倒计时之内提交哦！", text(activity, R.id.audio_score_info));
        assertTrue(activity.findViewById(R.id.audio_socre_btn).isEnabled());
        click(activity, R.id.audio_socre_play_bg);
        idle(0);
        assertTrue(((GifDrawable) ((ImageView) activity.findViewById(R.id.audio_socre_play_img)).getDrawable()).isRunning());
        click(activity, R.id.audio_score_submit);
        JsonObject upload = posts.get(0);
        assertEquals("recording", upload.get("kind").getAsString());
        assertEquals(1, upload.get("exercise_id").getAsInt());
        assertAnswer(posts.get(1), 1, "100", true, 5);
    }

    @Test
    public void secondReadAloudQuestionSubmitsItsOwnScore() throws Exception {
        WangXiaoActivity activity = launchToRecord("readaloud.json");
        List<JsonObject> posts = activity.server.getReceived();
        record(activity, LOUD);
        click(activity, R.id.audio_score_submit);
        assertAnswer(posts.get(1), 1, "100", true, 5);
        idle(1);
        record(activity, QUIET);
        assertTrue(new File(FileUtil.getFileCacheDir(activity), "audio_score_2_1.wav").exists());
        click(activity, R.id.audio_score_submit);
        assertAnswer(posts.get(3), 2, "0", false, 0);
    }

    private static final Microphone LOUD = new Microphone((short) 8000);
    private static final Microphone QUIET = new Microphone((short) 0);

    /** The microphone: a steady level, in real time. */
    private static class Microphone implements ShadowAudioRecord.AudioRecordSource {
        private final short level;
        private volatile int reads;

        Microphone(short level) {
            this.level = level;
        }

        @Override
        public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
            Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, level);
            reads++;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return sizeInShorts;
        }
    }

    /** The class with the microphone allowed and room for recordings, at its first question. */
    private static WangXiaoActivity launchToRecord(String fixture) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getCacheDir(), 100000, 100000, 100000);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(300, 0);
            }
        });
        WangXiaoActivity activity = launch(fixture);
        idle(2);
        return activity;
    }

    /** Taps the microphone, speaks for a moment, taps it again and waits for the score. */
    private static void record(WangXiaoActivity activity, Microphone voice) throws Exception {
        ShadowAudioRecord.setSource(voice);
        voice.reads = 0;
        click(activity, R.id.audio_socre_btn);
        assertEquals("点击话筒，停止录音", text(activity, R.id.audio_score_tips));
        assertTrue(((ImageView) activity.findViewById(R.id.audio_socre_btn)).getDrawable() instanceof GifDrawable);
        for (int i = 0; i < 100 && voice.reads < 5; i++) {
            Thread.sleep(20);
        }
        click(activity, R.id.audio_socre_btn);
        assertEquals("正在评测...", text(activity, R.id.audio_score_tips));
        idle(0);
        assertEquals("点击话筒，开始录音", text(activity, R.id.audio_score_tips));
    }

    private static WangXiaoActivity launch(String fixture) throws Exception {
        File file = new File(WangXiaoActivityNewTest.class.getResource("/newui/" + fixture).toURI());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WangXiaoActivity.class)
                .putExtra(BaseActivity.EXTRA_DATA, file.getPath());
        return Robolectric.buildActivity(WangXiaoActivity.class, intent).setup().get();
    }

    private static void idle(int seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    private static boolean played(String sound) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("wangxiao")) {
            if (item.msg.equals("playSound " + sound)) {
                return true;
            }
        }
        return false;
    }

    private static void assertAnswer(JsonObject post, int exercise, String answer, boolean correct, int score) {
        assertEquals(exercise, post.get("exercise_id").getAsInt());
        assertEquals(answer, post.get("user_answer").getAsString());
        assertEquals(correct, post.get("is_correct").getAsBoolean());
        assertEquals(score, post.get("score").getAsInt());
        assertTrue(post.get("time_consume").getAsLong() > 0);
    }

    private static void click(WangXiaoActivity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static String label(WangXiaoActivity activity, int id) throws Exception {
        return (String) field(LabelView.class, "mText").get(activity.findViewById(id));
    }

    private static String text(WangXiaoActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
