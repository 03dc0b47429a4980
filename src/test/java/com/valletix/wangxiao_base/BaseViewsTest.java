/*
 * Robolectric tests for the base views, run with native graphics so that drawing produces real
 * pixels. Most tests build a view and size it with layOutAndDraw, which measures it, lays it out
 * at the origin and renders it into a new ARGB bitmap of the view's size. They then sample single
 * pixels, or count pixels of one colour over a range of columns with count. The marquee test works
 * differently: it draws frames into one shared canvas until the marquee reports that it is no
 * longer running.
 */
package com.valletix.wangxiao_base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BaseViewsTest {

    /**
     * The bitmap takes the laid-out size, so a measured width or height of zero would make
     * Bitmap.createBitmap throw.
     */
    static Bitmap layOutAndDraw(View view, int widthSpec, int heightSpec) {
        view.measure(widthSpec, heightSpec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    static int exactly(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    /** Pixels of the given colour in the columns [x0, x1). */
    static int count(Bitmap bitmap, int x0, int x1, int color) {
        int n = 0;
        // The loop scans whole columns from top to bottom, so x1 must not exceed the bitmap width
        // or getPixel throws.
        for (int x = x0; x < x1; x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (bitmap.getPixel(x, y) == color) {
                    n++;
                }
            }
        }
        return n;
    }

    /**
     * The drawable is a 10×10 bitmap filled with a single colour, so any pixel sampled inside the
     * area it is drawn to has exactly that colour.
     */
    private Drawable solid(int color) {
        Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), bitmap);
    }

    @Test
    public void headGridDrawsImagesAndCoversInTheirCells() {
        HeadGridView view = new HeadGridView(RuntimeEnvironment.getApplication(), null);
        view.setSize(7);
        view.showImageAtIndex(6, solid(Color.RED));
        view.showCornerViewAtIndex(0, solid(Color.BLUE));
        // 5 columns of 100 with gaps of 10 in 540: two rows, 210 high
        Bitmap bitmap = layOutAndDraw(view, exactly(540), exactly(1000));
        assertEquals(210, view.getHeight());
        // Index 6 in 5 columns is row 1, column 1, whose cell spans 110..210 both ways, so
        // (160,160) should be red.
        assertEquals(Color.RED, bitmap.getPixel(160, 160));
        // The pixel at (50,50) lies inside cell 0, where the corner drawable was set.
        assertEquals(Color.BLUE, bitmap.getPixel(50, 50));
        // Cell 1 has nothing set, so its pixel stays fully transparent (0).
        assertEquals(0, bitmap.getPixel(160, 50));
    }

    @Test
    public void labelFillsItsWidthWithTheText() {
        LabelView view = new LabelView(RuntimeEnvironment.getApplication());
        view.setText("12345");
        Bitmap bitmap = layOutAndDraw(view, exactly(200),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.AT_MOST));
        // AT_MOST 500 lets the label pick its own height, and the test expects that height to stay
        // well under 100.
        assertTrue(view.getHeight() < 100);
        // White pixels in both the leftmost and the rightmost 60 columns show that the text
        // reaches both sides of the 200 px width.
        assertTrue(count(bitmap, 0, 60, Color.WHITE) > 0);
        assertTrue(count(bitmap, 140, 200, Color.WHITE) > 0);
    }

    @Test
    public void scoreShowsInItsOwnColumn() {
        ScoreView view = new ScoreView(RuntimeEnvironment.getApplication());
        view.setSize(3);
        view.showScoreAtIndex(1, "90", Color.RED);
        view.showScoreAtIndex(3, "70", Color.RED);
        // 3 cells of 100 with gaps of 10 in 320
        Bitmap bitmap = layOutAndDraw(view, exactly(320), exactly(40));
        // The score at index 1 shows in the second cell, 110..210. With only three cells, the
        // score at index 3 must draw nowhere, so no red appears outside that cell.
        assertTrue(count(bitmap, 110, 210, Color.RED) > 0);
        assertEquals(0, count(bitmap, 0, 110, Color.RED) + count(bitmap, 210, 320, Color.RED));
        // 2 cells of 152 in the same width: the second one's centre is at 244
        view.setSize(2);
        view.showScoreAtIndex(1, "90", Color.RED);
        bitmap = layOutAndDraw(view, exactly(320), exactly(40));
        // The second of two 152 px cells spans 168..320, so red pixels past column 210 show the
        // score has moved with its cell.
        assertTrue(count(bitmap, 210, 320, Color.RED) > 0);
    }

    @Test
    public void marqueeRunsThreeCyclesThenFadesOut() {
        GradientMarquee marquee = new GradientMarquee();
        marquee.setLineLength(100);
        marquee.setHeight(10);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The first draw must paint something: fewer than all 10 000 pixels may be left
        // transparent.
        marquee.draw(canvas, 0, 0, 100, 100);
        assertTrue(count(bitmap, 0, 100, 0) < 100 * 100);
        // frames starts at 1 to count the draw above.
        int frames = 1;
        // The cap of 1000 stops the loop if the marquee never stops running.
        for (; marquee.isRunning() && frames < 1000; frames++) {
            marquee.draw(canvas, 0, 0, 100, 100);
        }
        // 67 frames a cycle of 200 at 3 px, 51 to fade, one to stop
        assertEquals(3 * 67 + 51 + 1, frames);
    }
}
