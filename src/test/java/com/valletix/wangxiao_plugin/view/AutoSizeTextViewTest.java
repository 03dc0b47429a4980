/*
 * Checks that the auto-sizing text view, drawn again and again at a fixed 300×100, ends smaller
 * than its starting 60 px and with all its lines fitting the height.
 */
package com.valletix.wangxiao_plugin.view;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AutoSizeTextViewTest {

    @Test
    public void textShrinksUntilItFits() {
        AutoSizeTextView view = new AutoSizeTextView(RuntimeEnvironment.getApplication());
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 60);
        view.setText("The quick brown fox jumps over the lazy dog");
        Bitmap bitmap = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
        // each frame draws, then refits by one step
        for (int frame = 0; frame < 60; frame++) {
            // Measure and layout run before every draw, as they would in a real frame.
            view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 300, 100);
            view.draw(new Canvas(bitmap));
        }
        Paint.FontMetrics fm = view.getPaint().getFontMetrics();
        assertTrue(view.getTextSize() < 60);
        // The line count times the full line height (font metrics top to bottom) must fit in 100
        // px, with 2 px allowed for rounding.
        assertTrue(view.getLineCount() * (fm.bottom - fm.top) <= 100 + 2);
    }
}
