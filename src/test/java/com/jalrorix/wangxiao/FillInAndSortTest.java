/*
 * Robolectric tests that open the live class on a class-data resource and drive the fill-in
 * keyboards and sort slots by clicking views. They then check the answers the activity posted to
 * its test server. Each test launches through live and idles two seconds, then taps views by id;
 * every click must be handled. Posts are read in order through assertAnswer, which also checks the
 * post count.
 */
package com.jalrorix.wangxiao;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valletix.wangxiao_plugin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static com.jalrorix.wangxiao.Helpers.idle;
import static com.jalrorix.wangxiao.Helpers.live;
import static com.jalrorix.wangxiao.Helpers.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Fill-in and sort questions of the live class's interrupt quiz, each from a class-data file of its own. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class FillInAndSortTest {
    /**
     * Set anew by launch at the start of each test.
     */
    private WangXiaoActivity activity;

    @Test
    public void lettersFillBlanksWithCapsAndDeleteAndEmptyBlanksAreWrong() throws Exception {
        launch("letters.json");
        List<View> blanks = taps(activity.findViewById(R.id.question_text_input));
        assertEquals(4, blanks.size());
        // Each letter fills the focused blank and moves on, so c, a and x fill the first three
        // blanks. Delete then empties the third blank, and the next letter refills it.
        tap(R.id.key_c, R.id.key_a, R.id.key_x);
        tap(R.id.key_del);
        assertEquals("", text(blanks.get(2)));
        // Caps switches the key labels to upper case, so the next t is written as T in the fourth
        // blank.
        tap(R.id.key_t, R.id.key_caps);
        assertEquals("Q", text(activity.findViewById(R.id.key_q)));
        tap(R.id.key_t);
        // Focusing the first blank and deleting clears its c; caps again restores lower case
        // before c is typed again.
        blanks.get(0).performClick();
        tap(R.id.key_del, R.id.key_caps, R.id.key_c);
        assertEquals("c a t T", text(blanks.get(0)) + " " + text(blanks.get(1)) + " " + text(blanks.get(2))
                + " " + text(blanks.get(3)));
        tap(R.id.input_next);
        // Each blank's text is posted in brackets within the question text; the answer is judged
        // right and scores 5.
        assertAnswer(0, 1, "My [c][a][t]is [T]om. \n", true, 5);
        idle(1);
        // the next question reuses the keyboard; "next" with its blanks empty is wrong
        assertEquals("q", text(activity.findViewById(R.id.key_q)));
        tap(R.id.input_next);
        assertAnswer(1, 2, "[][]\n", false, 0);
    }

    @Test
    public void wordsAcceptAnyAlternativeAndTrimmedInput() throws Exception {
        launch("words.json");
        List<View> blanks = taps(activity.findViewById(R.id.question_text_input));
        // The apostrophe and m go into the first blank. The posted answer keeps the trailing space
        // of "boy ", yet it is judged right.
        tap(R.id.key_quot, R.id.key_m);
        blanks.get(1).performClick();
        tap(R.id.key_b, R.id.key_o, R.id.key_y, R.id.key_space);
        tap(R.id.input_next);
        assertAnswer(0, 1, "I  ['m] a  [boy ]. \n", true, 5);
    }

    @Test
    public void numbersTakeOneDotPerBoxAndJudgeFractionsByCrossMultiplying() throws Exception {
        launch("numbers.json");
        List<View> boxes = taps(activity.findViewById(R.id.question_math_input));
        assertEquals(3, boxes.size());
        // Only the first dot in a box is taken, so 3, dot, dot, 0 gives 3.0.
        tap(R.id.key_3, R.id.key_dot, R.id.key_dot, R.id.key_0);
        boxes.get(1).performClick();
        tap(R.id.key_2);
        boxes.get(2).performClick();
        // Two fours then delete leave 4, so the second and third boxes read 2/4, and 3.0 + 2/4 =
        // 3.5 is judged right.
        tap(R.id.key_4, R.id.key_4, R.id.key_del);
        tap(R.id.input_next);
        assertAnswer(0, 1, "[3.0]+[2/4]=3.5", true, 5);
    }

    @Test
    public void textSortPutsChoicesInTheFocusedSlotAndSlotsGiveThemBack() throws Exception {
        launch("textsort.json");
        TextView first = (TextView) activity.findViewById(R.id.sort_content1);
        assertEquals("morning", text(first));
        // Each slot starts with its own text. A choice fills the focused slot and focus moves on,
        // so choice 2 lands in slot 1 and choice 1 in slot 2.
        tap(R.id.sort_choice2, R.id.sort_choice1);
        assertEquals("get up", text(first));
        assertEquals("dinner", text(activity.findViewById(R.id.sort_content2)));
        // Tapping a filled slot gives its choice back: the choice is unchecked and the slot shows
        // its own text again.
        tap(R.id.sort_content2);
        assertFalse(((Checkable) activity.findViewById(R.id.sort_choice1)).isChecked());
        assertEquals("noon", text(activity.findViewById(R.id.sort_content2)));
        tap(R.id.sort_choice3, R.id.sort_choice1);
        tap(R.id.sort_next);
        assertAnswer(0, 1, "[0,1,2]", true, 5);
    }

    @Test
    public void fillBackSortFillsTheBlankAndAnEmptySlotIsWrong() throws Exception {
        launch("fillback.json");
        TextView first = (TextView) activity.findViewById(R.id.sort_content1);
        assertNotNull(activity.findViewById(R.id.text_sort_part));
        assertNull(activity.findViewById(R.id.text_sort_full));
        // A choice fills the blank inside the sentence; tapping the same choice again takes it
        // back and leaves spaces in the blank.
        tap(R.id.sort_choice2);
        assertEquals("I get up at seven.", text(first));
        tap(R.id.sort_choice2);
        assertEquals("I " + "            " + " up at seven.", text(first));
        tap(R.id.sort_choice1);
        // Only one of the two slots is filled, so the empty one posts -1 and the answer is wrong.
        tap(R.id.sort_next);
        assertAnswer(0, 1, "[1,-1]", false, 0);
    }

    @Test
    public void imageSortPicksItsLayoutByCountAndSubmitsTheOrder() throws Exception {
        launch("imgsort.json");
        assertEquals(View.GONE, activity.findViewById(R.id.sort_choice3).getVisibility());
        assertNull(activity.findViewById(R.id.second_text_line_layout));
        assertEquals("dog", text(activity.findViewById(R.id.sort_text2)));
        // After choices 2 and 1 fill the slots, tapping slot 1 gives choice 2 back and choice 2
        // fills it again.
        tap(R.id.sort_choice2, R.id.sort_choice1, R.id.sort_content1, R.id.sort_choice2, R.id.sort_next);
        assertAnswer(0, 1, "[0,1]", true, 5);
        idle(1);
        // The second question has five pictures. The layout gains a second line, the fifth choice
        // shows, and the sixth stays invisible but keeps its space.
        assertNotNull(activity.findViewById(R.id.second_text_line_layout));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sort_choice5).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.sort_choice6).getVisibility());
        tap(R.id.sort_choice5, R.id.sort_choice1, R.id.sort_next);
        // Two of five slots are filled, so each empty slot posts -1 and the answer is wrong.
        assertAnswer(1, 2, "[4,0,-1,-1,-1]", false, 0);
    }

    private void launch(String fixture) throws Exception {
        activity = live("/live/" + fixture);
        idle(2);
    }

    private void tap(int... ids) {
        for (int id : ids) {
            // performClick returns false when no click listener ran, so tapping an id that takes
            // no taps fails the test.
            assertTrue(activity.findViewById(id).performClick());
        }
    }

    /** The views under root that take taps, in layout order. */
    private static List<View> taps(View root) {
        List<View> found = new ArrayList<>();
        // A view counts when it has a click listener. Each group is checked itself and then
        // searched depth first, so the list follows child order.
        if (root.hasOnClickListeners()) {
            found.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(taps(((ViewGroup) root).getChildAt(i)));
            }
        }
        return found;
    }

    private void assertAnswer(int post, int exercise, String answer, boolean correct, int score) {
        List<JsonObject> posts = activity.server.getReceived();
        // The count check makes the post at index post the last one, so an extra post fails the
        // test.
        assertEquals(post + 1, posts.size());
        Helpers.assertAnswer(posts.get(post), exercise, answer, correct, score);
    }
}
