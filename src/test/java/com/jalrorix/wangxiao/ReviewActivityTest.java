/*
 * Exercises ReviewActivity against the sample class data in samples/review.json, or against a
 * modified copy that write saves to a temporary file. launch starts the activity through
 * Helpers.launch and idles once; the index strip, a RecyclerView, is then driven with cell and
 * show, which click a cell and idle so that exercise's fragment is displayed. The tests cover the
 * coloured strip and arrows, read-only answers per question kind, analysis kinds, the instructor
 * answer-record layout, interrupt replay over a video, and opening at a given index. Before each
 * test, every sound is set to play for 2000 ms.
 */
package com.jalrorix.wangxiao;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.VideoView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalrorix.util.FileUtil;
import com.jalrorix.util.PreferenceUtil;
import com.valletix.wangxiao_base.SquareTextView;
import com.valletix.wangxiao_plugin.ExerciseReviewFragment;
import com.valletix.wangxiao_plugin.InteruptReviewFragment;
import com.valletix.wangxiao_plugin.R;
import com.valletix.wangxiao_plugin.view.MathView;
import com.valletix.wangxiao_plugin.view.TextInputView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashMap;


import static com.jalrorix.wangxiao.Helpers.contentOf;
import static com.jalrorix.wangxiao.Helpers.covers;
import static com.jalrorix.wangxiao.Helpers.idle;
import static com.jalrorix.wangxiao.Helpers.label;
import static com.jalrorix.wangxiao.Helpers.res;
import static com.jalrorix.wangxiao.Helpers.running;
import static com.jalrorix.wangxiao.Helpers.soundsPlayFor;
import static com.jalrorix.wangxiao.Helpers.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The review of the class in samples/review.json, each job through ReviewActivity. The plug-in is
 * instrumented so that its clock (the arrows' throttle) is Robolectric's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land", instrumentedPackages = "com.valletix.wangxiao_plugin")
public class ReviewActivityTest {
    /**
     * A path relative to the working directory; tests that change the data read it directly with
     * FileReader.
     */
    private static final String SAMPLE = "samples/review.json";

    @Before
    public void mediaPlays() {
        // Long enough that audio analysis is still playing one idle step after its play button is
        // tapped.
        soundsPlayFor(2000);
    }

    @Test
    public void indexStripHasACellPerExerciseColouredByResultAndMovesBetweenThem() throws Exception {
        ReviewActivity activity = launch(new Intent(), SAMPLE);
        // The sample holds nine exercises; the first is wrong (red) and the second right (green),
        // and the first cell is checked on launch.
        assertEquals(9, strip(activity).getAdapter().getItemCount());
        assertEquals("1", ReflectionHelpers.getField(cell(activity, 0), "text"));
        assertEquals(R.drawable.wx_image_index_red, res(cell(activity, 0).getBackground()));
        assertEquals(R.drawable.wx_image_index_green, res(cell(activity, 1).getBackground()));
        assertTrue(cell(activity, 0).isChecked());
        // Cell 3 shows the fourth exercise and moves the check mark off cell 0.
        cell(activity, 3).performClick();
        idle(1);
        assertEquals("Fill in the letters.", text(activity, R.id.question_title));
        assertTrue(cell(activity, 3).isChecked());
        assertFalse(cell(activity, 0).isChecked());
        activity.findViewById(R.id.index_right).performClick();
        assertEquals("Fill in the word.", text(activity, R.id.question_title));
        // The arrows are throttled on Robolectric's clock, so one idle step separates the right
        // click from the left one.
        idle(1);
        activity.findViewById(R.id.index_left).performClick();
        assertEquals("Fill in the letters.", text(activity, R.id.question_title));
    }

    @Test
    public void eachKindShowsTheAnswerReadOnly() throws Exception {
        // An empty recording for question 109, attempt 2, plus the index map entry "109" to "2",
        // are set before launch so the read-aloud review finds audio_score_109_2.wav.
        new File(FileUtil.getFileCacheDir(RuntimeEnvironment.getApplication()), "audio_score_109_2.wav").createNewFile();
        HashMap<String, String> recordings = new HashMap<>();
        recordings.put("109", "2");
        PreferenceUtil.setAudioIndex(RuntimeEnvironment.getApplication(), recordings);
        ReviewActivity activity = launch(new Intent(), SAMPLE);
        // text choice: the chosen option wrong, the correct one right; taps change nothing
        assertMark(activity, R.id.choice1, R.drawable.wx_choice_right_bg, R.id.choice1_result, R.drawable.wx_exercise_right);
        assertMark(activity, R.id.choice2, R.drawable.wx_choice_wrong_bg, R.id.choice2_result, R.drawable.wx_exercise_wrong);
        assertEquals(R.drawable.wx_text_choice_bg, res(activity.findViewById(R.id.choice3).getBackground()));
        activity.findViewById(R.id.choice3).performClick();
        assertFalse(activity.findViewById(R.id.choice3_result).getVisibility() == View.VISIBLE);
        // judge, right
        show(activity, 1);
        assertMark(activity, R.id.choice2, R.drawable.wx_choice_right_bg2, R.id.choice2_result, R.drawable.wx_exercise_right);
        assertEquals(R.drawable.wx_text_choice_judge_bg, res(activity.findViewById(R.id.choice1).getBackground()));
        // image choice
        show(activity, 2);
        assertMark(activity, R.id.choice1, R.drawable.wx_choice_wrong_bg, R.id.choice1_result, R.drawable.wx_exercise_wrong);
        assertMark(activity, R.id.choice2, R.drawable.wx_choice_right_bg, R.id.choice2_result, R.drawable.wx_exercise_right);
        // letters, words, numbers: the learner's blanks, no keyboard
        show(activity, 3);
        // The learner's blanks appear in brackets in the input text, such as [a]; no keyboard key
        // view is inflated.
        String letters = ((TextInputView) activity.findViewById(R.id.question_text_input)).getInputText();
        assertTrue(letters, letters.contains("[a]") && letters.contains("[o]"));
        assertEquals(R.drawable.wx_exercise_right, res(((ImageView) activity.findViewById(R.id.input_result)).getDrawable()));
        assertNull(activity.findViewById(R.id.key_a));
        show(activity, 4);
        assertTrue(((TextInputView) activity.findViewById(R.id.question_text_input)).getInputText().contains("[green]"));
        assertEquals(R.drawable.wx_exercise_wrong, res(((ImageView) activity.findViewById(R.id.input_result)).getDrawable()));
        show(activity, 5);
        assertTrue(((MathView) activity.findViewById(R.id.question_math_input)).getInputText().contains("[7]"));
        assertEquals(View.GONE, activity.findViewById(R.id.keyboard_layout).getVisibility());
        // sorts: the learner's order in the slots
        show(activity, 6);
        assertEquals("am", text(activity, R.id.sort_content1));
        assertEquals("I", text(activity, R.id.sort_content2));
        assertEquals("happy", text(activity, R.id.sort_content3));
        assertEquals(R.drawable.wx_exercise_wrong, res(((ImageView) activity.findViewById(R.id.sort_result)).getDrawable()));
        assertEquals(View.GONE, activity.findViewById(R.id.sort_next).getVisibility());
        show(activity, 7);
        // The picture sort's slots are read through the address Glide loads into each one.
        assertEquals("http://localhost/img/egg.png", loading(activity.findViewById(R.id.sort_content1)));
        assertEquals("http://localhost/img/chick.png", loading(activity.findViewById(R.id.sort_content2)));
        assertEquals(R.drawable.wx_exercise_right, res(((ImageView) activity.findViewById(R.id.sort_result)).getDrawable()));
        // read-aloud: the score, and the saved recording replays
        show(activity, 8);
        assertEquals("85", label(activity, R.id.audio_socre_result_text));
        assertEquals(R.drawable.wx_audio_score_circle_green_bg, res(activity.findViewById(R.id.audio_socre_result_bg).getBackground()));
        assertFalse(activity.findViewById(R.id.audio_socre_btn).isEnabled());
        activity.findViewById(R.id.audio_socre_play_bg).performClick();
        idle(1);
        assertTrue(running(activity, R.id.audio_socre_play_img));
        assertTrue(activity.server.getReceived().isEmpty());
    }

    @Test
    public void analysisShowsExactlyOneKind() throws Exception {
        ReviewActivity activity = launch(new Intent(), SAMPLE);
        // The first exercise's analysis is rich text: the plain-text view stays hidden, and
        // tapping the image opens a dialog whose WebView loads the analysis page.
        assertEquals(View.GONE, activity.findViewById(R.id.exercise_analyse).getVisibility());
        activity.findViewById(R.id.rich_text_img).performClick();
        WebView page = (WebView) contentOf(ShadowDialog.getLatestDialog());
        assertEquals("http://localhost/analyse/101.html", shadowOf(page).getLastLoadedUrl());
        ShadowDialog.getLatestDialog().dismiss();
        // audio: play, then pause, follow the player
        show(activity, 1);
        assertEquals(View.GONE, activity.findViewById(R.id.rich_text_img).getVisibility());
        activity.findViewById(R.id.audio_play_img).performClick();
        idle(1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.audio_pause_img).getVisibility());
        assertEquals("点击暂停播放音频解析", text(activity, R.id.audio_notice));
        activity.findViewById(R.id.audio_pause_img).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.audio_play_img).getVisibility());
        assertEquals("点击播放音频解析", text(activity, R.id.audio_notice));
        // video
        show(activity, 2);
        // Video analysis hides the audio layout and plays in a dialog holding a VideoView.
        assertEquals(View.GONE, activity.findViewById(R.id.rich_text_audio_layout).getVisibility());
        activity.findViewById(R.id.video_play_img).performClick();
        VideoView video = (VideoView) contentOf(ShadowDialog.getLatestDialog());
        assertEquals("http://localhost/analyse/103.mp4", shadowOf(video).getVideoURIString());
        ShadowDialog.getLatestDialog().dismiss();
        // plain text; none in an empty analysis or without one
        show(activity, 3);
        assertEquals("am, boy", text(activity, R.id.exercise_analyse));
        show(activity, 4);
        assertEquals("本题暂无解析内容", text(activity, R.id.exercise_analyse));
        show(activity, 5);
        assertEquals("本题暂无解析内容", text(activity, R.id.exercise_analyse));
        assertEquals(View.GONE, activity.findViewById(R.id.video_play_img).getVisibility());
    }

    @Test
    public void instructorsAnswerRecordHidesTheStripAndGivesTheScrollView() throws Exception {
        // Marks the data as an instructor's and opens it with EXTRA_ANSWER_RECORD; the strip, both
        // arrows and the top background are then gone, and the fragment hands out the activity's
        // scroll view.
        JsonObject json = JsonParser.parseReader(new FileReader(SAMPLE)).getAsJsonObject();
        json.getAsJsonObject("settings").addProperty("isSchoolInstructor", true);
        ReviewActivity activity = launch(new Intent().putExtra(ReviewActivity.EXTRA_ANSWER_RECORD, true), write(json));
        assertEquals(View.GONE, strip(activity).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.index_left).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.index_right).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.top_bg).getVisibility());
        assertSame(activity.findViewById(R.id.exercise_scroll_view), ((ExerciseReviewFragment) activity.shown).getScrollView());
        assertEquals("Which one is a fruit?", text(activity, R.id.question_title));
    }

    @Test
    public void interruptReplayShowsGroupsResultsThenReturnsToTheVideo() throws Exception {
        // Back from the exercises drops the fragment (shown becomes null) and starts the class
        // video, the first child of the content view.
        ReviewActivity activity = launch(new Intent(), SAMPLE);
        activity.onBackPressed();
        assertNull(activity.shown);
        VideoView video = (VideoView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        // Three steps in, the video pauses for an interrupt fragment; two more steps show the
        // group results.
        idle(3);
        assertTrue(activity.shown instanceof InteruptReviewFragment);
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
        idle(2);
        assertEquals(R.drawable.wx_interupt_vs_gray, res(((ImageView) activity.findViewById(R.id.interupt_vs)).getDrawable()));
        assertEquals("火箭队", label(activity, R.id.group1_title));
        assertEquals("正确：2/3人", label(activity, R.id.group1_number));
        assertEquals("正确：2/3人", label(activity, R.id.group2_number));
        // covers returns one drawable per member slot of a group; group 2's third slot is null.
        Drawable[] group1 = covers(activity, R.id.wx_interrupt_group1);
        Drawable[] group2 = covers(activity, R.id.wx_interrupt_group2);
        assertEquals(R.drawable.wx_interupt_right, res(group1[0]));
        assertEquals(R.drawable.wx_interupt_half_wrong, res(group1[1]));
        assertEquals(R.drawable.wx_interupt_wrong, res(group1[2]));
        assertEquals(R.drawable.wx_interupt_right, res(group2[1]));
        assertNull(group2[2]);
        // Answering both interrupt questions posts two answers, then the fragment closes and the
        // video resumes.
        activity.findViewById(R.id.choice1).performClick();
        idle(2);
        activity.findViewById(R.id.choice2).performClick();
        idle(2);
        assertEquals(2, activity.server.getReceived().size());
        assertNull(activity.shown);
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
    }

    @Test
    public void interruptOfAClassWithOneGroupShowsNoGroupsAndReplays() throws Exception {
        // Removing the second group_info entry leaves one group, so no group title is shown and
        // the replay still posts an answer.
        JsonObject json = JsonParser.parseReader(new FileReader(SAMPLE)).getAsJsonObject();
        json.getAsJsonObject("review").getAsJsonArray("group_info").remove(1);
        ReviewActivity activity = launch(new Intent(), write(json));
        activity.onBackPressed();
        idle(5);
        assertTrue(activity.shown instanceof InteruptReviewFragment);
        assertNull(label(activity, R.id.group1_title));
        activity.findViewById(R.id.choice1).performClick();
        idle(2);
        assertEquals(1, activity.server.getReceived().size());
    }

    @Test
    public void openingAtAnExerciseChecksItsCellInView() throws Exception {
        // Doubling exercise_review.list gives 18 exercises, so index 16 is the copy of exercise 7
        // (the picture sort) and 15 the copy of exercise 6 (the word sort).
        JsonObject json = JsonParser.parseReader(new FileReader(SAMPLE)).getAsJsonObject();
        JsonObject review = json.getAsJsonObject("exercise_review");
        review.getAsJsonArray("list").addAll(review.getAsJsonArray("list").deepCopy());
        ReviewActivity activity = launch(new Intent().putExtra(ReviewActivity.EXTRA_INDEX, 16), write(json));
        assertEquals("Put the pictures in order.", text(activity, R.id.question_title));
        RecyclerView.ViewHolder selected = strip(activity).findViewHolderForAdapterPosition(16);
        // The strip must scroll so cell 16 is laid out and its right edge fits within the strip's
        // width.
        assertTrue(selected != null && selected.itemView.getRight() <= strip(activity).getWidth());
        assertTrue(cell(activity, 16).isChecked());
        assertFalse(cell(activity, 15).isChecked());
        cell(activity, 15).performClick();
        assertEquals("Put the words in order.", text(activity, R.id.question_title));
    }

    /**
     * One idle step lets the first exercise appear before the test looks at it.
     */
    private static ReviewActivity launch(Intent intent, String data) {
        ReviewActivity activity = Helpers.launch(ReviewActivity.class, intent, data);
        idle(1);
        return activity;
    }

    /** The changed class data in a temporary file. */
    private static String write(JsonObject json) throws Exception {
        // The modified data is written to a temporary file, and its path is passed on as the data
        // to launch.
        File data = File.createTempFile("review", ".json");
        FileWriter writer = new FileWriter(data);
        writer.write(json.toString());
        writer.close();
        return data.getPath();
    }

    /**
     * Each click is followed by one idle step, so the chosen exercise's fragment is on screen
     * before assertions.
     */
    private static void show(ReviewActivity activity, int index) {
        cell(activity, index).performClick();
        idle(1);
    }

    private static RecyclerView strip(ReviewActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.index_scroll_view);
    }

    /**
     * findViewHolderForAdapterPosition returns null for a cell that is not laid out, so index must
     * be a cell currently in view.
     */
    private static SquareTextView cell(ReviewActivity activity, int index) {
        return (SquareTextView) strip(activity).findViewHolderForAdapterPosition(index).itemView.findViewById(R.id.text);
    }

    /**
     * Checks both the choice's background and its result icon, and that the icon is visible.
     */
    private static void assertMark(ReviewActivity activity, int choice, int background, int result, int icon) {
        assertEquals(background, res(activity.findViewById(choice).getBackground()));
        ImageView resultView = (ImageView) activity.findViewById(result);
        assertEquals(View.VISIBLE, resultView.getVisibility());
        assertEquals(icon, res(resultView.getDrawable()));
    }

    /** The address Glide loads into the view. */
    private static Object loading(View view) {
        // The view's tag holds the Glide request, whose private model field is the address being
        // loaded.
        return ReflectionHelpers.getField(view.getTag(), "model");
    }
}
