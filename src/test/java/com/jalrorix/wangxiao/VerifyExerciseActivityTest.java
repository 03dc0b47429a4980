package com.jalrorix.wangxiao;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.google.gson.JsonObject;
import com.valletix.wangxiao_plugin.ExerciseVerifyFragment;
import com.valletix.wangxiao_plugin.ExerciseVerifyFragmentNew;
import com.valletix.wangxiao_plugin.R;
import com.valletix.wangxiao_plugin.view.CheckedTextView;
import com.valletix.wangxiao_plugin.view.TextInputView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.jalrorix.wangxiao.Helpers.idle;
import static com.jalrorix.wangxiao.Helpers.launch;
import static com.jalrorix.wangxiao.Helpers.message;
import static com.jalrorix.wangxiao.Helpers.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The teacher's check of a class's interrupt exercises, each job through VerifyExerciseActivity.
 * The plug-in is instrumented so that its clock (the timer, the buttons' throttle) is Robolectric's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land", instrumentedPackages = "com.valletix.wangxiao_plugin")
public class VerifyExerciseActivityTest {

    @Test
    public void opensOnTheFirstExerciseNumberedAcrossInterruptsWithATimerCountingUp() throws Exception {
        VerifyExerciseActivity activity = launch(VerifyExerciseActivity.class, "/verify/verify.json");
        idle(2);
        assertTrue(activity.shown instanceof ExerciseVerifyFragment);
        assertEquals("第1题/共4题（第1个中断）", text(activity, R.id.all_index));
        // Reading the timer before and after idle(3) checks that it counts up by exactly the idled
        // time, whatever it started at: a timer that showed 00:02 must then show 00:05.
        int start = seconds(text(activity, R.id.interupt_timer));
        idle(3);
        assertEquals(start + 3, seconds(text(activity, R.id.interupt_timer)));
    }

    @Test
    public void prevAndNextMoveAcrossInterruptsThroughTheirSummary() throws Exception {
        VerifyExerciseActivity activity = launch(VerifyExerciseActivity.class, "/verify/verify.json");
        idle(2);
        click(activity, R.id.next);
        // Exercise numbers run through all four exercises, and the bracket names the interrupt.
        // Interrupt 1 holds exercises 1 to 3 and interrupt 2 holds exercise 4, as the later
        // asserts show.
        assertEquals("第2题/共4题（第1个中断）", text(activity, R.id.all_index));
        click(activity, R.id.next);
        // This is the third next, made from exercise 3, the last of interrupt 1. It does not move
        // on: it stops the timer and opens the interrupt's summary dialog.
        click(activity, R.id.next);
        String stopped = text(activity, R.id.interupt_timer);
        // the interrupt's time, from its first exercise
        assertEquals(3, seconds(stopped));
        Dialog summary = ShadowDialog.getLatestDialog();
        // The summary's actual time must equal the stopped timer, next to the interrupt's page
        // count and set time.
        assertEquals("PPT页面：3页\n设定时间：60秒\n实际用时：" + seconds(stopped) + "秒", message(summary));
        idle(2);
        // Two more seconds with the summary open leave the timer text unchanged, so the timer
        // stays stopped while the dialog shows.
        assertEquals(stopped, text(activity, R.id.interupt_timer));
        confirm(summary);
        assertEquals("第4题/共4题（第2个中断）", text(activity, R.id.all_index));
        click(activity, R.id.prev);
        summary = ShadowDialog.getLatestDialog();
        // Going back also passes through a summary. Its 8 pages and 90 s are not interrupt 1's 3
        // and 60, so it belongs to the interrupt being left. Confirming it lands on exercise 1,
        // the start of interrupt 1, not on exercise 3.
        assertTrue(message(summary).startsWith("PPT页面：8页\n设定时间：90秒"));
        confirm(summary);
        assertEquals("第1题/共4题（第1个中断）", text(activity, R.id.all_index));
    }

    @Test
    public void pastEitherEndSaysThereIsNothingMoreAndCloses() throws Exception {
        VerifyExerciseActivity first = launch(VerifyExerciseActivity.class, "/verify/verify.json");
        idle(2);
        click(first, R.id.prev);
        // Prev on the very first exercise still shows a summary first. Only confirming it gives
        // the nothing-before toast and finishes the activity.
        confirm(ShadowDialog.getLatestDialog());
        assertEquals("前面没有了", ShadowToast.getTextOfLatestToast());
        assertTrue(first.isFinishing());

        VerifyExerciseActivity last = launch(VerifyExerciseActivity.class, "/verify/verify.json");
        idle(2);
        for (int i = 0; i < 3; i++) {
            click(last, R.id.next);
        }
        // This confirm crosses into interrupt 2. The next click from exercise 4 opens that
        // interrupt's summary, and confirming it gives the nothing-after toast and finishes.
        confirm(ShadowDialog.getLatestDialog());
        click(last, R.id.next);
        confirm(ShadowDialog.getLatestDialog());
        assertEquals("后面没有了", ShadowToast.getTextOfLatestToast());
        assertTrue(last.isFinishing());
    }

    @Test
    public void answerRevealsTheCorrectChoiceFillInAndOrder() throws Exception {
        VerifyExerciseActivity activity = launch(VerifyExerciseActivity.class, "/verify/verify.json");
        idle(2);
        assertNotEquals(View.VISIBLE, activity.findViewById(R.id.choice1_result).getVisibility());
        // The result mark on choice 1 is hidden until answer is tapped. The later answer taps
        // reveal the fill-in word in brackets and check both sort slots.
        click(activity, R.id.answer);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.choice1_result).getVisibility());
        click(activity, R.id.next);
        click(activity, R.id.answer);
        assertTrue(((TextInputView) activity.findViewById(R.id.question_text_input)).getInputText().contains("[am]"));
        click(activity, R.id.next);
        click(activity, R.id.answer);
        assertTrue(((CheckedTextView) activity.findViewById(R.id.sort_choice1)).isChecked());
        assertTrue(((CheckedTextView) activity.findViewById(R.id.sort_choice2)).isChecked());
    }

    @Test
    public void analysisShowsTheAnalysisOfTheExerciseOnTheScreen() throws Exception {
        VerifyExerciseActivity activity = launch(VerifyExerciseActivity.class, "/verify/verify.json");
        idle(2);
        click(activity, R.id.next);
        click(activity, R.id.analysis);
        // The analysis dialog shows the analysis text of exercise 2, the current exercise, which
        // is a2 in the fixture.
        assertEquals("a2", message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void passAndNotPassSendTheCheckAndMoveOnButNotWithoutCheck() throws Exception {
        VerifyExerciseActivity activity = launch(VerifyExerciseActivity.class, "/verify/verify.json");
        // The list is taken once, before any click, and read again after the clicks, so it must
        // gain the posts as they are sent.
        List<JsonObject> posts = activity.server.getReceived();
        idle(2);
        click(activity, R.id.pass);
        // The check string joins the exercise id and the result with a dash, for example 201 and
        // pass give 201-pass.
        assertCheck(posts.get(0), "201-pass", 201, "pass");
        assertEquals("第2题/共4题（第1个中断）", text(activity, R.id.all_index));
        click(activity, R.id.not_pass);
        assertCheck(posts.get(1), "202-fail", 202, "fail");
        assertEquals("第3题/共4题（第1个中断）", text(activity, R.id.all_index));
        click(activity, R.id.pass);
        click(activity, R.id.not_pass);
        assertEquals(2, posts.size());
        // On exercise 3 neither button posts or moves on: there are still two posts and the index
        // stays at exercise 3.
        assertEquals("第3题/共4题（第1个中断）", text(activity, R.id.all_index));
    }

    @Test
    public void newUiVerifiesThroughExerciseVerifyFragmentNew() throws Exception {
        VerifyExerciseActivity activity = launch(VerifyExerciseActivity.class, "/verify/verify-new.json");
        List<JsonObject> posts = activity.server.getReceived();
        idle(2);
        // The verify-new fixture makes the activity show ExerciseVerifyFragmentNew, with two
        // exercises in one interrupt.
        assertTrue(activity.shown instanceof ExerciseVerifyFragmentNew);
        assertEquals("第1题/共2题（第1个中断）", text(activity, R.id.all_index));
        click(activity, R.id.answer);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.choice1_result).getVisibility());
        click(activity, R.id.pass);
        assertCheck(posts.get(0), "201-pass", 201, "pass");
        click(activity, R.id.analysis);
        assertEquals("a2", message(ShadowDialog.getLatestDialog()));
        click(activity, R.id.next);
        // Pass has moved to exercise 2, so next leaves the interrupt. The 4 s in the summary are
        // the four one-second clicks (answer, pass, analysis, next) since exercise 1.
        assertEquals("PPT页面：3页\n设定时间：60秒\n实际用时：4秒", message(ShadowDialog.getLatestDialog()));
    }

    /** The verify buttons take one click a second. */
    private static void click(VerifyExerciseActivity activity, int id) {
        activity.findViewById(id).performClick();
        // The one-second idle also lets the screen settle before the caller's next assertion.
        idle(1);
    }

    private static void confirm(Dialog dialog) {
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(1);
    }

    /** "mm:ss" in seconds */
    private static int seconds(String time) {
        // Minutes are the first two characters and seconds everything after the colon at index 2,
        // so 01:05 gives 60 + 5 = 65.
        return Integer.parseInt(time.substring(0, 2)) * 60 + Integer.parseInt(time.substring(3));
    }

    private static void assertCheck(JsonObject post, String check, int exercise, String result) {
        assertEquals("check", post.get("kind").getAsString());
        assertEquals(check, post.get("check").getAsString());
        assertEquals(exercise, post.get("exercise_id").getAsInt());
        assertEquals(result, post.get("result").getAsString());
    }
}
