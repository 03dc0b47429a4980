/*
 * Robolectric tests of the race stage, each opening the live class on a race class-data resource.
 * A local idle moves the main looper in 50 ms steps, and with the choreographer paused, animation
 * frames follow that simulated clock. The tests check which fragment the activity shows and read
 * labels, drawables and private fields by reflection through Helpers. They also inspect the posts
 * the activity sent to its test server: answers, knock-outs and revives.
 */
package com.jalrorix.wangxiao;

import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.github.jinatonic.confetti.ConfettiView;
import com.google.gson.JsonObject;
import com.jalrorix.util.FileUtil;
import com.valletix.wangxiao_base.HeadGridView;
import com.valletix.wangxiao_plugin.CompetitionFragment;
import com.valletix.wangxiao_plugin.CompetitionResultFragment;
import com.valletix.wangxiao_plugin.R;
import com.valletix.wangxiao_plugin.RaceExerciseFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.jalrorix.wangxiao.Helpers.assertPictureSaved;
import static com.jalrorix.wangxiao.Helpers.contentOf;
import static com.jalrorix.wangxiao.Helpers.covers;
import static com.jalrorix.wangxiao.Helpers.label;
import static com.jalrorix.wangxiao.Helpers.live;
import static com.jalrorix.wangxiao.Helpers.message;
import static com.jalrorix.wangxiao.Helpers.played;
import static com.jalrorix.wangxiao.Helpers.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The live class's race stage (课前预习), each job from a class-data file of its own. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class RaceStageTest {

    /**
     * This runs before every test, so animations advance only as idle moves the looper.
     */
    @Before
    public void framesFollowTheClock() {
        // animation frames run as the simulated clock goes on
        ShadowChoreographer.setPaused(true);
    }

    @Test
    public void lobbyShowsRulesClassmatesRewardRevivesAndCountdown() throws Exception {
        WangXiaoActivity activity = live("/race/lobby.json");
        assertTrue(activity.shown instanceof CompetitionFragment);
        idle(2);
        assertEquals("第1场竞答倒计时", label(activity, R.id.interupt_title));
        assertEquals("00:08", label(activity, R.id.interupt_timer));
        assertEquals("规则", label(activity, R.id.tvCompeteIntro));
        RecyclerView rules = (RecyclerView) activity.findViewById(R.id.raceInfoList);
        assertEquals(3, rules.getAdapter().getItemCount());
        // Each rule is rendered as a Spanned carrying one BulletSpan; the bullet is drawn by the
        // span, so the text is just the rule.
        Spanned rule = (Spanned) ((TextView) rules.getChildAt(0).findViewById(R.id.tvInfo)).getText();
        assertEquals("r1", rule.toString());
        assertEquals(1, rule.getSpans(0, rule.length(), BulletSpan.class).length);
        // the student and the classmates who joined, one of them by a long-poll event
        assertEquals("4", label(activity, R.id.joinNum));
        // Drawables are compared by constant state, because each getDrawable call returns a new
        // Drawable object.
        assertEquals(activity.getResources().getDrawable(R.drawable.wx_rank_me).getConstantState(),
                covers(activity, R.id.headerContainer)[0].getConstantState());
        assertEquals("5", label(activity, R.id.scoreText2));
        assertEquals("×2", label(activity, R.id.tvResurgenceNum));
        // This private field may not be set yet, so a null view counts as hidden.
        TextView bigCountdown = ReflectionHelpers.getField(activity, "countDownView");
        assertTrue(bigCountdown == null || bigCountdown.getVisibility() == View.GONE);
        // The timer read 00:08 two seconds in, so three seconds later five seconds are left, and
        // the big countdown shows 5.
        idle(3);
        assertEquals(View.VISIBLE, bigCountdown.getVisibility());
        assertEquals("5", bigCountdown.getText().toString());
        // Each question icon opens a dialog; the second one lists the rules joined by newlines.
        activity.findViewById(R.id.ivQuestion1).performClick();
        assertEquals("card", message(ShadowDialog.getLatestDialog()));
        activity.findViewById(R.id.ivQuestion2).performClick();
        assertEquals("r1\nr2", message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void avatarsLoadedAfterTheLoopKeepTheirSlots() throws Exception {
        WangXiaoActivity activity = live("/race/lobby.json");
        HeadGridView grid = (HeadGridView) activity.findViewById(R.id.headerContainer);
        // The array is read once, so the loop below relies on the grid filling this same array.
        Drawable[] slots = ReflectionHelpers.getField(grid, "items");
        // the pictures decode on Glide's threads; the next classmate joins at 1 s
        for (int wait = 0; wait < 80 && !(slots[0] instanceof GlideBitmapDrawable
                && slots[1] instanceof GlideBitmapDrawable && slots[2] instanceof GlideBitmapDrawable); wait++) {
            // Each round runs 10 ms of the looper to deliver decoded images and sleeps 100 ms of
            // real time for the decoding threads. Eighty rounds move the simulated clock only 800
            // ms, short of the 1 s at which the next classmate joins.
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        // the student (wx_race_fragment_01) first, then the classmates in their order
        assertEquals(0xffe53935, color(slots[0]));
        assertEquals(0xfffb8c00, color(slots[1]));
        assertEquals(0xfffdd835, color(slots[2]));
    }

    @Test
    public void answeringPostsAnswersUsesRevivesKnocksOutAndFollowsTheAreas() throws Exception {
        WangXiaoActivity activity = live("/race/answer.json");
        // The test keeps this one list and expects it to grow as the activity posts, since later
        // sizes are checked on it without reading it again.
        List<JsonObject> posts = activity.server.getReceived();
        idle(2);
        assertTrue(activity.shown instanceof RaceExerciseFragment);
        assertEquals("第1题 共4题", label(activity, R.id.lb_knockout_title));
        assertEquals("00:04", text(activity, R.id.tv_knockout_playing_time));
        assertEquals("4", label(activity, R.id.lb_knockout_rest_count));
        // right
        activity.findViewById(R.id.choice1).performClick();
        assertEquals(1, posts.size());
        // A race answer is wrapped in a data array, whose first element carries the answer fields.
        JsonObject answer = posts.get(0).getAsJsonArray("data").get(0).getAsJsonObject();
        assertEquals("race_answer", posts.get(0).get("kind").getAsString());
        assertEquals(21, answer.get("exercise_id").getAsInt());
        assertEquals("a", answer.get("user_answer").getAsString());
        assertTrue(answer.get("is_correct").getAsBoolean());
        // a classmate is knocked out
        idle(2);
        assertEquals("3", label(activity, R.id.lb_knockout_rest_count));
        assertEquals("1", label(activity, R.id.lb_knockout_out_count));
        // wrong: the revive card goes
        idle(2);
        assertEquals("第2题 共4题", label(activity, R.id.lb_knockout_title));
        activity.findViewById(R.id.choice2).performClick();
        // A wrong answer sends two posts: the answer, then a race_fail post whose chances are 0
        // once the single revive card is spent.
        assertEquals(3, posts.size());
        assertFalse(posts.get(1).getAsJsonArray("data").get(0).getAsJsonObject().get("is_correct").getAsBoolean());
        assertFail(posts.get(2), 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fl_knockout_revival_use).getVisibility());
        assertEquals("复活卡-1，还剩0张", label(activity, R.id.lb_knockout_revival_sub));
        // The revive banner stays up for one second, and the lesson's revive count then reads ×0.
        idle(1);
        assertEquals(View.GONE, activity.findViewById(R.id.fl_knockout_revival_use).getVisibility());
        assertEquals("×0", label(activity, R.id.lb_knockout_lesson_revival_count));
        // no answer to the third: at its end a wrong empty answer knocks the student out
        idle(7);
        assertEquals(4, posts.size());
        // With no revives left, the fail post for the unanswered question carries -1 chances.
        assertFail(posts.get(3), -1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fl_knockout_revival_dead).getVisibility());
        // The knock-out banner goes after three seconds, and one more player moves from the
        // remaining count to the out count.
        idle(3);
        assertEquals(View.GONE, activity.findViewById(R.id.fl_knockout_revival_dead).getVisibility());
        assertEquals("2", label(activity, R.id.lb_knockout_rest_count));
        assertEquals("2", label(activity, R.id.lb_knockout_out_count));
    }

    @Test
    public void aStudentWhoComesLateWatches() throws Exception {
        WangXiaoActivity activity = live("/race/late.json");
        // Only 50 ms pass, so the checks see the screen the student first gets, before the stage's
        // timers move on.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        assertTrue(activity.shown instanceof RaceExerciseFragment);
        // A late student sees no question title, only the countdown to the race's end, and a tap
        // on a choice posts nothing.
        assertEquals(View.GONE, activity.findViewById(R.id.lb_knockout_title).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_knockout_wait_time).getVisibility());
        assertEquals("本场竞答结束倒计时 00:04", text(activity, R.id.tv_knockout_wait_time));
        assertEquals("1", label(activity, R.id.lb_knockout_rest_count));
        activity.findViewById(R.id.choice1).performClick();
        assertEquals(0, activity.server.getReceived().size());
    }

    @Test
    public void aStudentWhoComesInOnTheFirstQuestionTakesPart() throws Exception {
        WangXiaoActivity activity = live("/race/first.json");
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        assertTrue(activity.shown instanceof RaceExerciseFragment);
        // Coming in on the first question, the student is one of the two players still in.
        assertEquals("2", label(activity, R.id.lb_knockout_rest_count));
        activity.findViewById(R.id.choice1).performClick();
        // Four seconds after a right answer the result page shows 5 points. Three seconds more
        // bring up one race, one win and a revive count of ×1.
        idle(4);
        assertTrue(activity.shown instanceof CompetitionResultFragment);
        assertEquals("5", label(activity, R.id.tv_me_score));
        idle(3);
        assertEquals("1", label(activity, R.id.raceNum));
        assertEquals("1", label(activity, R.id.successNum));
        assertEquals("×1", label(activity, R.id.tvResurgenceNum));
    }

    @Test
    public void aRaceWithoutQuestionsAsksToComeBackIn() throws Exception {
        WangXiaoActivity activity = live("/race/empty.json");
        // a classmate joins at 1 s
        idle(2);
        // Even with no questions the exercise fragment shows, and a dialog asks the student to
        // leave and come back in.
        assertTrue(activity.shown instanceof RaceExerciseFragment);
        assertEquals("您的网络不佳，请移至网络良好的地方，并退出教室重新进入哦！", message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void resultShowsOwnWinOthersWinOrNobody() throws Exception {
        WangXiaoActivity activity = live("/race/result.json");
        idle(2);
        activity.findViewById(R.id.choice1).performClick();
        // After one right answer and two seconds, the own-win result plays its sound and shows 5
        // points.
        idle(2);
        // own win
        assertTrue(activity.shown instanceof CompetitionResultFragment);
        assertTrue(played("01预习-自己胜利.mp3"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_me_score).getVisibility());
        assertEquals("5", label(activity, R.id.tv_me_score));
        idle(1);
        // One second on, the win badge's scale has reached full size, within 0.01.
        assertEquals(1f, activity.findViewById(R.id.iv_win).getScaleX(), 0.01f);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_win_bg).getVisibility());
        assertNotNull(confetti(activity));
        activity.findViewById(R.id.iv_share).performClick();
        // Sharing saves exactly one PNG of the screen to the file cache.
        assertPictureSaved(activity);
        // others won: eleven, on two pages
        idle(11);
        assertTrue(played("01预习-他人胜利.mp3"));
        assertEquals("本场11位学员闯关成功！每人获得", label(activity, R.id.tv_count));
        assertEquals("3", label(activity, R.id.tv_other_score));
        ViewPager pages = (ViewPager) activity.findViewById(R.id.vp);
        // Eleven winners fill two pages of the pager. The back arrow is gone on the first page,
        // and the forward arrow on the last.
        assertEquals(2, pages.getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.iv_previous).getVisibility());
        activity.findViewById(R.id.iv_next).performClick();
        assertEquals(1, pages.getCurrentItem());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_previous).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.iv_next).getVisibility());
        // nobody won
        idle(10);
        assertTrue(played("01预习-无人胜利.mp3"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wx_race_all_fail_text).getVisibility());
    }

    @Test
    public void confettiOfAWinFallsIntoView() throws Exception {
        WangXiaoActivity activity = live("/race/result.json");
        idle(2);
        activity.findViewById(R.id.choice1).performClick();
        idle(3);
        List<?> pieces = ReflectionHelpers.getField(confetti(activity), "confetti");
        assertFalse(pieces.isEmpty());
        for (Object piece : pieces) {
            // A positive Y velocity moves a piece down the screen, so every piece starts by
            // falling into view.
            assertTrue(ReflectionHelpers.<Float>getField(piece, "initialVelocityY") > 0);
        }
    }

    @Test
    public void nextLobbyShowsWinnersOwnFirstAndTheLastShowsStatistics() throws Exception {
        WangXiaoActivity activity = live("/race/statistics.json");
        idle(2);
        activity.findViewById(R.id.choice1).performClick();
        idle(4);
        // Answering right and waiting four seconds returns to the lobby for race 2.
        assertTrue(activity.shown instanceof CompetitionFragment);
        assertEquals("第2场竞答倒计时", label(activity, R.id.interupt_title));
        assertEquals("上轮胜利者名单公示", label(activity, R.id.tvCompeteIntro));
        RecyclerView winners = (RecyclerView) activity.findViewById(R.id.raceList);
        // Three rows: a header, then the student, then the other winner.
        assertEquals(3, winners.getAdapter().getItemCount());
        assertEquals("以下学员每人获得5学分", label(winners.getChildAt(0), R.id.head_title));
        assertEquals("me", label(winners.getChildAt(1), R.id.resultName));
        assertEquals("u2", label(winners.getChildAt(2), R.id.resultName));
        // the second race runs out without answers; then the statistics
        idle(9);
        // Once both races are over, the race index is -1. The statistics then show two races, one
        // win, 5 points and no revives.
        assertEquals(-1, activity.getCurrentRaceIndex());
        assertEquals("me的竞答成绩", label(activity, R.id.resultTitle));
        assertEquals("2", label(activity, R.id.raceNum));
        assertEquals("1", label(activity, R.id.successNum));
        assertEquals("5", label(activity, R.id.scoreNum));
        assertEquals("×0", label(activity, R.id.tvResurgenceNum));
        activity.findViewById(R.id.ivJoin).performClick();
        // Join saves one file to the cache. A second later, preview opens a dialog whose content
        // is a WebView loaded with the preview page.
        assertEquals(1, FileUtil.getFileCacheDir(activity).listFiles().length);
        idle(1);
        activity.findViewById(R.id.ivPreview).performClick();
        WebView page = (WebView) contentOf(ShadowDialog.getLatestDialog());
        assertEquals("http://localhost/preview", shadowOf(page).getLastLoadedUrl());
    }

    /**
     * The simulated clock moves in 50 ms steps, running what falls due after each step; idle(2)
     * takes 40 steps.
     */
    private static void idle(int seconds) {
        for (int step = 0; step < seconds * 20; step++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * The fail post must name user id 1 and carry the given number of chances left.
     */
    private static void assertFail(JsonObject post, int chances) {
        assertEquals("race_fail", post.get("kind").getAsString());
        JsonObject user = post.getAsJsonObject("data").getAsJsonObject("user");
        assertEquals(1, user.get("id").getAsInt());
        assertEquals(chances, user.get("chances").getAsInt());
    }

    /**
     * Looks only at the direct children of cl_root and returns the first ConfettiView, or null
     * when none was added.
     */
    private static ConfettiView confetti(WangXiaoActivity activity) {
        ViewGroup root = (ViewGroup) activity.findViewById(R.id.cl_root);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof ConfettiView) {
                return (ConfettiView) root.getChildAt(i);
            }
        }
        return null;
    }

    private static int color(Drawable drawable) {
        // The top-left pixel tells the test images apart. A slot not yet holding a decoded image
        // gives 0, which fails the color checks.
        return drawable instanceof GlideBitmapDrawable ? ((GlideBitmapDrawable) drawable).getBitmap().getPixel(0, 0) : 0;
    }
}
