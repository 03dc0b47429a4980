/*
 * Runs WangXiaoActivity through the older interrupt quiz screen, InteruptFragment. It checks the
 * full-screen window, the count-down timer, the title and the group progress, the choice kinds and
 * their posts, classmates' marks and the finish lists, the big-class layout without groups, and
 * the screenshot and back buttons. Before each test sounds are set to play for 300 ms. The played
 * helper reads the wangxiao log tag to tell whether a sound was asked for and not refused.
 */
package com.jalrorix.wangxiao;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valletix.wangxiao_plugin.InteruptFragment;
import com.valletix.wangxiao_plugin.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import static com.jalrorix.wangxiao.Helpers.assertAnswer;
import static com.jalrorix.wangxiao.Helpers.assertPictureSaved;
import static com.jalrorix.wangxiao.Helpers.covers;
import static com.jalrorix.wangxiao.Helpers.idle;
import static com.jalrorix.wangxiao.Helpers.label;
import static com.jalrorix.wangxiao.Helpers.live;
import static com.jalrorix.wangxiao.Helpers.soundsPlayFor;
import static com.jalrorix.wangxiao.Helpers.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The live class's interrupt quiz, each job from a class-data file of its own. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class WangXiaoActivityTest {

    @Before
    public void soundsPlayFor300ms() {
        // Runs before every test, so each launch plays sounds for 300 ms.
        soundsPlayFor(300);
    }

    @Test
    public void interruptStageOpensFullScreenWithTimerTitleAndGroups() throws Exception {
        // u3 comes in at 0.1 s, while the screen enters
        WangXiaoActivity activity = live("/live/open.json");
        idle(2);
        assertTrue(activity.shown instanceof InteruptFragment);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // The timer counts down here: 00:10 after 2 s, then 00:05 five seconds later.
        assertEquals("00:10", text(activity, R.id.interupt_timer));
        assertEquals("第1题 共2题", label(activity, R.id.interupt_title));
        assertEquals("已完成：0/2人", label(activity, R.id.group1_number));
        assertEquals("已完成：0/1人", label(activity, R.id.group2_number));
        // Of the cover drawables that covers returns for the student's group, index 1 has one and
        // index 2 has none.
        Drawable[] mine = covers(activity, R.id.wx_interrupt_group1);
        assertNotNull(mine[1]);
        assertNull(mine[2]);
        idle(5);
        assertEquals("00:05", text(activity, R.id.interupt_timer));
    }

    @Test
    public void eachChoiceKindMarksSubmitsAndMovesOn() throws Exception {
        WangXiaoActivity activity = live("/live/choices.json");
        List<JsonObject> posts = activity.server.getReceived();
        idle(2);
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
    public void classmatesMarkTheirCellsAndTheFinishScreenListsBothGroups() throws Exception {
        WangXiaoActivity activity = live("/live/classmates.json");
        idle(4);
        assertEquals("已完成：1/2人", label(activity, R.id.group2_number));
        assertEquals(activity.getResources().getDrawable(R.drawable.wx_interupt_half_wrong).getConstantState(),
                covers(activity, R.id.wx_interrupt_group2)[0].getConstantState());
        idle(2);
        assertEquals("已完成：1/2人", label(activity, R.id.group1_number));
        activity.findViewById(R.id.choice1).performClick();
        idle(1);
        // Group 1 has one finisher after 6 s, and the student's own answer makes it 2 of 2.
        assertEquals("已完成：2/2人", label(activity, R.id.group1_number));
        RecyclerView mine = (RecyclerView) activity.findViewById(R.id.list_group_my);
        RecyclerView others = (RecyclerView) activity.findViewById(R.id.list_group_else);
        assertEquals(2, mine.getAdapter().getItemCount());
        // The finish lists hold two rows for the student's group and one for the other; the first
        // own row is u2 with 3.0s.
        assertEquals(1, others.getAdapter().getItemCount());
        View row = mine.getChildAt(0);
        assertEquals("u2", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("3.0s", ((TextView) row.findViewById(R.id.tv_time)).getText().toString());
        assertEquals("u3", ((TextView) others.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
    }

    @Test
    public void bigClassHasNoGroupsAndShowsOwnResultAndTime() throws Exception {
        WangXiaoActivity activity = live("/live/bigclass.json");
        idle(2);
        // A big class hides the group frame entirely.
        assertEquals(View.GONE, activity.findViewById(R.id.user_frame_bg).getVisibility());
        activity.findViewById(R.id.choice1).performClick();
        idle(1);
        activity.findViewById(R.id.choice2).performClick();
        idle(1);
        assertEquals("部分正确", text(activity, R.id.wx_interrupt_tv_result));
        // After two choices the result is partly right, and the time shows one decimal digit, such
        // as 耗时: 3.2s.
        assertTrue(text(activity, R.id.wx_interrupt_tv_time).matches("耗时: \\d+\\.\\ds"));
    }

    @Test
    public void screenshotSavesThePictureAndBackLeaves() throws Exception {
        WangXiaoActivity activity = live("/live/leave.json");
        idle(2);
        activity.findViewById(R.id.screenShot).performClick();
        assertPictureSaved(activity);
        activity.findViewById(R.id.interupt_back).performClick();
        // The back button finishes the activity right away, with no idle in between.
        assertTrue(activity.isFinishing());
    }

    private static boolean played(String sound) {
        boolean asked = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("wangxiao")) {
            // The whole tag's log is scanned. The result is true once playSound for the file is
            // seen, but false as soon as a cannot-play line for that file appears, wherever it
            // comes in the log.
            asked |= item.msg.equals("playSound " + sound);
            if (item.msg.startsWith("cannot play sound " + sound)) {
                return false;
            }
        }
        return asked;
    }
}
