/*
 * Types characters into the math view one at a time and checks both the answer text it reports and
 * its verdict, for questions with bracketed answer boxes.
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
public class MathViewTest {
    private final MathView view = new MathView(RuntimeEnvironment.getApplication());

    private void type(String s) {
        for (char c : s.toCharArray()) {
            view.input(c);
        }
    }

    @Test
    public void numberAndDecimalBoxes() {
        view.setText("3+4=[7]");
        type("8");
        assertFalse(view.checkCorrect());
        // delete removes the last digit typed, so the box can be filled again.
        view.delete();
        type("7");
        assertTrue(view.checkCorrect());
        assertEquals("3+4=[7]", view.getInputText());

        view.setText("1÷2=[0.5]");
        // The second '.' is expected to be ignored, leaving 0.50, which must still count as equal
        // to 0.5.
        type("0..50");
        assertEquals("1÷2=[0.50]", view.getInputText());
        assertTrue(view.checkCorrect());
    }

    @Test
    public void fractionTakesNumeratorThenTappedDenominator() {
        view.setText("[1/2]");
        type("2");
        // The first child of the first row is taken to be the fraction. Tapping its child 2 is
        // expected to move input to the denominator.
        ViewGroup fraction = (ViewGroup) ((ViewGroup) view.getChildAt(0)).getChildAt(0);
        fraction.getChildAt(2).performClick();
        type("4");
        assertEquals("[2/4]", view.getInputText());
        assertTrue(view.checkCorrect());
        view.delete();
        // 2/4 passes as equal to 1/2, but after the 4 is deleted and 5 typed, 2/5 must fail.
        type("5");
        assertFalse(view.checkCorrect());
    }

    @Test
    public void bareFractionIsReadOnlyText() {
        view.setText("1/2+1/2=[1]");
        // Only the [1] box takes input; the unbracketed 1/2 fractions stay as plain text.
        type("1");
        assertTrue(view.checkCorrect());
        assertEquals("1/2+1/2=[1]", view.getInputText());
    }
}
