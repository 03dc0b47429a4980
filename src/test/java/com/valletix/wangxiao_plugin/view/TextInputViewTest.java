/*
 * Feeds keys to the text input view and checks the answer text it reports and its verdict. The
 * cases cover letter blanks, word blanks with alternatives, HTML-tagged text, an empty user
 * result, and keys pressed when there is no blank.
 */
package com.valletix.wangxiao_plugin.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextInputViewTest {
    private final TextInputView view = new TextInputView(RuntimeEnvironment.getApplication());

    private void type(String s) {
        for (char c : s.toCharArray()) {
            view.input(c);
        }
    }

    @Test
    public void lettersFillOneBlankEachAndMoveOn() {
        // With the second argument true, each typed letter is expected to fill one blank and move
        // on to the next.
        view.setText("c[a]t<br>d[o]g", true);
        // 'a' fills the first blank and 'x' the second, so the check fails until the x is deleted
        // and 'o' is typed.
        type("ax");
        assertFalse(view.checkCorrect());
        view.delete();
        type("o");
        assertTrue(view.checkCorrect());
        // The expected text ends each word group with a space and each line with a newline, with
        // <br> splitting the two lines.
        assertEquals("c [a]t \nd [o]g \n", view.getInputText());
        // Two deletes clear both blanks; the third has nothing left to remove and must change
        // nothing.
        view.delete();
        view.delete();
        view.delete();
        assertEquals("c []t \nd []g \n", view.getInputText());
    }

    @Test
    public void wordsAreTypedIntoTheTappedBlankAndCheckedAgainstTheAlternatives() {
        view.setText("I [am] [happy | glad].", false);
        type("am");
        ViewGroup line = (ViewGroup) view.getChildAt(0);
        // Child 3 of the first line is taken to be the second blank, and tapping it moves input
        // there.
        line.getChildAt(3).performClick();
        // The trailing space is kept in the reported answer, yet "glad " must still match the
        // alternative glad.
        type("glad ");
        assertTrue(view.checkCorrect());
        assertEquals("I  [am]  [glad ]. \n", view.getInputText());
        // Two deletes leave "gla", which matches neither alternative.
        view.delete();
        view.delete();
        assertFalse(view.checkCorrect());
    }

    @Test
    public void htmlGroupKeepsTheTaggedWordsInside() {
        view.setText("<b>one <i>two</i> three</b> [x]", false);
        assertTrue(view.getInputText().contains("<i>two</i>"));
        view.setText("<b>big [x] dog</b>", false);
        // A blank inside a tagged group still shows as [], with the tags kept around the group.
        assertEquals("<b>big []dog</b> \n", view.getInputText());
    }

    @Test
    public void anEmptyUserResultShowsNoStandardAnswer() {
        view.setText("c[a]t", true);
        // An empty user result leaves the blank empty and does not fill in the standard answer.
        view.showUserResult("", true);
        assertEquals("c []t \n", view.getInputText());
    }

    @Test
    public void keysBeforeAnyBlankDoNothing() {
        // With no text set there is no blank, so input and delete must not throw and must leave
        // the text empty.
        view.input('a');
        view.delete();
        assertEquals("", view.getInputText());
    }
}
