package com.jalrorix.wangxiao;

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
import com.valletix.wangxiao_plugin.InteruptFragmentNew;
import com.valletix.wangxiao_plugin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import pl.droidsonroids.gif.GifDrawable;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

import static com.jalrorix.wangxiao.Helpers.allowRecording;
import static com.jalrorix.wangxiao.Helpers.assertAnswer;
import static com.jalrorix.wangxiao.Helpers.click;
import static com.jalrorix.wangxiao.Helpers.idle;
import static com.jalrorix.wangxiao.Helpers.label;
import static com.jalrorix.wangxiao.Helpers.live;
import static com.jalrorix.wangxiao.Helpers.played;
import static com.jalrorix.wangxiao.Helpers.soundsPlayFor;
import static com.jalrorix.wangxiao.Helpers.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The live class's interrupt quiz in the New UI (useOldVersion false), each job from a class-data file of its own. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class WangXiaoActivityNewTest {

    @Test
    public void eachChoiceKindMarksSubmitsAndMovesOn() throws Exception {
        WangXiaoActivity activity = live("/newui/choices.json");
        List<JsonObject> posts = activity.server.getReceived();
        idle(2);
        // With a New UI fixture the activity shows InteruptFragmentNew, not the older fragment.
        assertTrue(activity.shown instanceof InteruptFragmentNew);
        // text choice: right
        activity.findViewById(R.id.choice1).performClick();
        // The result mark and the right-answer sound follow the tap at once, with no idle between.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.choice1_result).getVisibility());
        assertTrue(played("03热身PK-正确.mp3"));
        activity.findViewById(R.id.choice2).performClick();
        assertEquals(1, posts.size());
        assertAnswer(posts.get(0), 1, "yes", true, 5);
        // The one-second idle lets the next question replace this one before it is read.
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
        // For an image choice the answer sent is the image's URL rather than an option label.
        assertAnswer(posts.get(2), 3, "http://localhost/b.png", true, 5);
    }

    @Test
    public void lettersAndWordsFillInOnTheAlphabeticalKeyboard() throws Exception {
        WangXiaoActivity activity = live("/newui/keyboard.json");
        List<JsonObject> posts = activity.server.getReceived();
        idle(2);
        // letters: caps types a capital, delete takes back a wrong letter
        click(activity, R.id.key_caps);
        assertEquals("A", text(activity, R.id.key_a));
        // Caps makes the key labels capitals, so this tap types A; the second caps tap turns the
        // labels back to lower case.
        click(activity, R.id.key_a);
        click(activity, R.id.key_caps);
        assertEquals("a", text(activity, R.id.key_a));
        click(activity, R.id.key_x);
        click(activity, R.id.key_del);
        // x is typed and then deleted, so only A and e fill the two blanks, and the sentence is
        // sent as [A]pple is r [e]d.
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
        // The input's first child is the first line, and its child at index 3 is the second blank.
        // Tapping it moves typing there, so am stays in blank one and pupil goes into blank two.
        line.getChildAt(3).performClick();
        for (int key : new int[]{R.id.key_p, R.id.key_u, R.id.key_p, R.id.key_i, R.id.key_l}) {
            click(activity, key);
        }
        click(activity, R.id.input_next);
        assertAnswer(posts.get(1), 2, "I  [am] a  [pupil]. \n", true, 5);
    }

    @Test
    public void capsLeftOnIsOffWithLowerCaseKeysOnTheNextQuestion() throws Exception {
        WangXiaoActivity activity = live("/newui/caps.json");
        List<JsonObject> posts = activity.server.getReceived();
        idle(2);
        click(activity, R.id.key_caps);
        click(activity, R.id.key_a);
        click(activity, R.id.input_next);
        idle(1);
        // Caps was still on when the first question was submitted, yet the next question's keys
        // show lower case, and b is sent as [b].
        assertEquals("b", text(activity, R.id.key_b));
        click(activity, R.id.key_b);
        click(activity, R.id.input_next);
        assertAnswer(posts.get(1), 2, "[b]\n", true, 5);
    }

    @Test
    public void numbersFillInOnTheKeypad() throws Exception {
        WangXiaoActivity activity = live("/newui/numbers.json");
        List<JsonObject> posts = activity.server.getReceived();
        idle(2);
        // The sequence 3, dot, 4, delete, 5 types 3.5, because delete takes back only the 4. The
        // last element of the array submits.
        for (int key : new int[]{R.id.key_3, R.id.key_dot, R.id.key_4, R.id.key_del, R.id.key_5, R.id.input_next}) {
            click(activity, key);
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.input_result).getVisibility());
        assertAnswer(posts.get(0), 1, "1.5 + 2 = [3.5]", true, 5);
    }

    @Test
    public void textFillBackAndImageSortsSendTheOrder() throws Exception {
        WangXiaoActivity activity = live("/newui/sorts.json");
        List<JsonObject> posts = activity.server.getReceived();
        idle(2);
        // text: Mon, Wed into the first two slots; emptying the second slot frees Wed
        click(activity, R.id.sort_choice3);
        click(activity, R.id.sort_choice2);
        // sort_content2 is the second slot; tapping it empties the slot. The two later taps fill
        // the remaining slots, and the order is sent as [0,1,2], judged right.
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
        // u3 comes in at 0.1 s, while the screen enters
        WangXiaoActivity activity = live("/newui/classmates.json");
        idle(4);
        click(activity, R.id.choice1);
        idle(1);
        // Drawables are compared by their constant state, because each getDrawable call can return
        // a different object for the same resource.
        assertEquals(activity.getResources().getDrawable(R.drawable.wx_interrupt_icon_true).getConstantState(),
                ((ImageView) activity.findViewById(R.id.iv_result)).getDrawable().getConstantState());
        assertEquals("回答正确", text(activity, R.id.tv_result));
        long own = activity.server.getReceived().get(0).get("time_consume").getAsLong();
        // The shown time comes from the post's time_consume in milliseconds, for example 3200
        // gives 耗时: 3.2s.
        assertEquals(Utils.format("耗时: %.1fs", own / 1000f), text(activity, R.id.tv_time));
        assertEquals("A", text(activity, R.id.tv_group_name_left));
        assertEquals("B", text(activity, R.id.tv_group_name_right));
        assertEquals("已完成: 1/2", text(activity, R.id.tv_left_complete_num));
        // Right after the student's answer, group A counts 1 of 2 and group B 1 of 1. Two seconds
        // later u2 has also finished, and A's count changes to the 2/2人 form.
        assertEquals("已完成: 1/1", text(activity, R.id.tv_right_complete_num));
        idle(2);
        assertEquals("已完成：2/2人", text(activity, R.id.tv_left_complete_num));
        RecyclerView mine = (RecyclerView) activity.findViewById(R.id.list_group_my);
        RecyclerView others = (RecyclerView) activity.findViewById(R.id.list_group_else);
        assertEquals(2, mine.getAdapter().getItemCount());
        assertEquals("me", ((TextView) mine.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        // The student's own group lists me first, then u2 with its 3.0s time; the other group
        // lists u3.
        assertEquals("u2", ((TextView) mine.getChildAt(1).findViewById(R.id.tv_name)).getText().toString());
        assertEquals("3.0s", ((TextView) mine.getChildAt(1).findViewById(R.id.tv_time)).getText().toString());
        assertEquals("u3", ((TextView) others.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
    }

    @Test
    public void playAgainGuideOfAttachedAudioPointsAtItsIcon() throws Exception {
        WangXiaoActivity activity = live("/newui/attached-audio.json");
        idle(4);
        // The guide popup is read from GuideHelper's static field current, and its anchor from
        // PopupWindow's private weak reference mAnchor. The anchor must be the attached image
        // view.
        PopupWindow guide = ReflectionHelpers.getStaticField(GuideHelper.class, "current");
        WeakReference<View> anchor = ReflectionHelpers.getField(guide, "mAnchor");
        assertEquals(R.id.question_attach_image, anchor.get().getId());
    }

    @Test
    public void readAloudTapToStartTapToStopScoreReplayAndSubmit() throws Exception {
        Microphone.speak(100);
        WangXiaoActivity activity = launchToRecord("readaloud.json");
        List<JsonObject> posts = activity.server.getReceived();
        assertEquals("点击话筒，开始录音", text(activity, R.id.audio_score_tips));
        record(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.audio_socre_result_bg).getVisibility());
        assertEquals("100", label(activity, R.id.audio_socre_result_text));
        assertEquals("朗读分数越高得分越高！请在倒计时之内提交哦！", text(activity, R.id.audio_score_info));
        assertTrue(activity.findViewById(R.id.audio_socre_btn).isEnabled());
        click(activity, R.id.audio_socre_play_bg);
        idle(0);
        // Tapping the play background replays the recording; the play image's gif running after
        // idle(0) shows this.
        assertTrue(((GifDrawable) ((ImageView) activity.findViewById(R.id.audio_socre_play_img)).getDrawable()).isRunning());
        click(activity, R.id.audio_score_submit);
        JsonObject upload = posts.get(0);
        assertEquals("recording", upload.get("kind").getAsString());
        assertEquals(1, upload.get("exercise_id").getAsInt());
        // Submit sends two posts in order: the recording upload for exercise 1, then the answer
        // with the score as its text.
        assertAnswer(posts.get(1), 1, "100", true, 5);
    }

    @Test
    public void secondReadAloudQuestionSubmitsItsOwnScore() throws Exception {
        // Queues two clips: 100 for the first question and 0 for the second.
        Microphone.speak(100, 0);
        WangXiaoActivity activity = launchToRecord("readaloud.json");
        List<JsonObject> posts = activity.server.getReceived();
        record(activity);
        click(activity, R.id.audio_score_submit);
        assertAnswer(posts.get(1), 1, "100", true, 5);
        idle(1);
        record(activity);
        // The second question's recording is kept in the cache dir under its own name,
        // audio_score_2_1.wav.
        assertTrue(new File(FileUtil.getFileCacheDir(activity), "audio_score_2_1.wav").exists());
        click(activity, R.id.audio_score_submit);
        // Posts 2 and 3 are the second upload and answer; a score of 0 is judged wrong and earns
        // 0.
        assertAnswer(posts.get(3), 2, "0", false, 0);
    }

    /** The class with the microphone allowed and room for recordings, at its first question. */
    private static WangXiaoActivity launchToRecord(String fixture) throws Exception {
        // Recording and the 300 ms sounds must be set up before live, since the activity starts
        // with them.
        allowRecording();
        soundsPlayFor(300);
        WangXiaoActivity activity = live("/newui/" + fixture);
        idle(2);
        return activity;
    }

    /** Taps the microphone, reads the next clip, taps it again and waits for the score. */
    private static void record(WangXiaoActivity activity) throws Exception {
        click(activity, R.id.audio_socre_btn);
        assertEquals("点击话筒，停止录音", text(activity, R.id.audio_score_tips));
        assertTrue(((ImageView) activity.findViewById(R.id.audio_socre_btn)).getDrawable() instanceof GifDrawable);
        // The microphone gif must be showing before the clip is awaited. The second tap stops
        // recording and shows the evaluating tip until idle(0) delivers the score.
        Microphone.awaitClip();
        click(activity, R.id.audio_socre_btn);
        assertEquals("正在评测...", text(activity, R.id.audio_score_tips));
        idle(0);
        assertEquals("点击话筒，开始录音", text(activity, R.id.audio_score_tips));
    }
}
