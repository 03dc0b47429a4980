/*
 * Animates a gradient strip around a rectangle's border. Each draw call advances an offset by the
 * configured speed, and wraps it after one width-plus-height span, which counts as one cycle.
 * After the configured number of cycles, each call lowers alpha by 5 until the strip vanishes and
 * isRunning turns false. The strip is rendered once into a cached bitmap by buildBitmap and reused
 * until reset marks it dirty. A positive line length and strip height must be set first, each
 * setter calling reset, because dirty starts false and the bitmap is built only after a reset.
 */
package com.valletix.wangxiao_base;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * Gradient line running around the border of a rectangle, fading out after a number of cycles.
 */
public class GradientMarquee {
    private Paint bitmapPaint = new Paint();
    private Paint gradientPaint = new Paint();
    private int offset;
    private int cycleCount;
    private int alpha;
    private boolean dirty;
    private Bitmap bitmap;
    private boolean running;
    private int radius;
    private float lineLength;
    private ShimmerConfig settings = new ShimmerConfig();
    private RectF rect = new RectF();
    /**
     * Thickness of the strip, which becomes the cached bitmap's height; it is not the height
     * passed to draw.
     */
    private float height;

    public void reset() {
        dirty = true;
        cycleCount = 0;
        offset = 0;
        alpha = 255;
        running = true;
    }

    public void setLineLength(float lineLength) {
        if (lineLength <= 0) {
            return;
        }
        // Only a changed value resets, so passing the same length again does not restart the
        // animation.
        if (this.lineLength != lineLength) {
            this.lineLength = lineLength;
            reset();
        }
    }

    public void setHeight(float height) {
        if (height <= 0) {
            return;
        }
        if (this.height != height) {
            this.height = height;
            reset();
        }
    }

    public boolean isRunning() {
        return running;
    }

    public void draw(Canvas canvas, float left, float top, float width, float height) {
        float length = width + height;
        // With the defaults of speed 3 and 3 cycles on a 100 by 50 rectangle, a cycle takes 50
        // calls, so fading starts after 150 calls. Fading then takes 51 more calls, as 255 drops
        // by 5 to exactly 0.
        if (cycleCount >= settings.maxCycles) {
            if (alpha == 0) {
                running = false;
                return;
            } else {
                alpha -= 5;
            }
        } else {
            offset += settings.speed;
        }
        if (offset >= length) {
            cycleCount++;
            offset = 0;
        }

        buildBitmap(width, height);
        // Only initialOffset is reduced modulo length; the sum is then pulled back by one length
        // if it lies outside minus length to plus length.
        float off = (settings.reverse ? offset : -offset) + settings.initialOffset % length;
        if (off < -length) {
            off += length;
        } else if (off > length) {
            off -= length;
        }
        canvas.save();
        canvas.clipRect(left, top, left + width, top + height);
        canvas.translate(left, top);

        bitmapPaint.setAlpha(alpha);
        drawSegment(canvas, off, length);
        // Rotating by 90 degrees between the four drawSegment calls repeats the strip in four
        // orientations, all inside the clip set above.
        canvas.rotate(90f, width, 0);
        drawSegment(canvas, off, length);
        canvas.translate(length, 0);
        canvas.rotate(90f, 0, 0);
        drawSegment(canvas, off, length);
        canvas.rotate(90f, width, 0);
        drawSegment(canvas, off, length);

        canvas.restore();

        running = true;
    }

    private void buildBitmap(float width, float height) {
        if (!dirty) {
            return;
        }
        dirty = false;

        // Throws rather than build a strip whose coloured part is longer than the whole
        // width-plus-height span.
        if (lineLength > width + height) {
            throw new IllegalStateException("line length " + lineLength + " should < " + width + " + " + height);
        }
        // For a 60-pixel line on a 100 by 50 rectangle this is 0.4: colour shades from start to
        // end over the first 60 pixels, then to transparent white over the remaining 90.
        float fraction = lineLength * 1.0f / (width + height);

        LinearGradient shader = new LinearGradient(0, 0, width + height, 0,
                new int[]{
                        settings.startColor,
                        settings.endColor,
                        0x00FFFFFF,
                },
                new float[]{0, fraction, 1f},
                Shader.TileMode.REPEAT);

        gradientPaint.setShader(shader);

        // The bitmap spans width plus height and is as tall as the strip thickness, so setHeight
        // must already have supplied a positive value.
        bitmap = Bitmap.createBitmap((int) (width + height), (int) this.height, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);
        // Reverse flips the strip end to end, so the gradient leads in the direction that the
        // positive offset used by draw moves it.
        if (settings.reverse) {
            canvas.rotate(180, (height + width) / 2, this.height / 2);
        }
        rect.set(0, 0, width + height, this.height);
        if (radius == 0) {
            canvas.drawRect(rect, gradientPaint);
        } else {
            canvas.drawRoundRect(rect, radius, radius, gradientPaint);
        }
    }

    private void drawSegment(Canvas canvas, float initOff, float length) {
        canvas.save();
        canvas.translate(initOff, 0);
        // Two copies one length apart cover the whole span: a negative offset leaves a gap on the
        // right and a positive one a gap on the left.
        if (initOff < 0) {
            canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
            canvas.drawBitmap(bitmap, length, 0, bitmapPaint);
        } else {
            canvas.drawBitmap(bitmap, -length, 0, bitmapPaint);
            canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        }
        canvas.restore();
    }

    /**
     * Animation settings read directly by the outer class; the two colours differ only in alpha,
     * going from opaque to fully transparent.
     */
    public static class ShimmerConfig {

        private boolean reverse = true;
        private int initialOffset = 0;
        private int speed = 3;
        private int startColor = 0xFF8BFAF8;
        private int endColor = 0x008BFAF8;
        private int maxCycles = 3;
    }
}
