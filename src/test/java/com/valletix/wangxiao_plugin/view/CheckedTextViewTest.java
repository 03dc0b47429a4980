/*
 * Tests how the checked text view chooses between its hint and the text set for display, and how a
 * bracketed blank in the hint turns into spans.
 */
package com.valletix.wangxiao_plugin.view;

import static org.junit.Assert.assertEquals;

import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.UnderlineSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CheckedTextViewTest {
    /**
     * JUnit makes a new instance of the class for each test method, so each test gets a fresh
     * view.
     */
    private final CheckedTextView view = new CheckedTextView(RuntimeEnvironment.getApplication());

    /**
     * Counts spans of the given type over the whole text. The cast needs getText to return a
     * Spanned, or it throws ClassCastException.
     */
    private int spans(Class<?> type) {
        Spanned text = (Spanned) view.getText();
        return text.getSpans(0, text.length(), type).length;
    }

    @Test
    public void plainHintGivesWayToTheChosenText() {
        view.setHintText("apple");
        assertEquals("apple", view.getText().toString());
        // The hint and the chosen text get different colours, checked as ARGB values.
        assertEquals(0xff0a46ec, view.getCurrentTextColor());
        view.setDisplayText("pear");
        assertEquals("pear", view.getText().toString());
        assertEquals(0xffe94900, view.getCurrentTextColor());
        // Setting the display text to null brings the hint back.
        view.setDisplayText(null);
        assertEquals("apple", view.getText().toString());
    }

    @Test
    public void blankInTheHintIsFilledAndMarkedWhenChecked() {
        view.setHintText("I [...] you");
        // The [...] marker becomes twelve spaces, underlined as a single span.
        assertEquals("I " + "            " + " you", view.getText().toString());
        assertEquals(1, spans(UnderlineSpan.class));
        assertEquals(0, spans(BackgroundColorSpan.class));
        view.setChecked(true);
        assertEquals(1, spans(BackgroundColorSpan.class));
        // The chosen word replaces the blank, and the background span from checking stays.
        view.setDisplayText("love");
        assertEquals("I love you", view.getText().toString());
        assertEquals(1, spans(BackgroundColorSpan.class));
    }
}
