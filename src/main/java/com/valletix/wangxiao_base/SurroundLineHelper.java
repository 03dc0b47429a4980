/*
 * Animates a gradient line segment running around the border of a rectangle, for a host view that
 * calls onDraw every frame and keeps redrawing while isNeedInvalidate is true. The segment is
 * painted once into a strip bitmap as long as width + height. That strip is drawn along all four
 * edges through rotated canvas coordinates, so a second copy runs half a perimeter behind the
 * first. The position advances by the configured speed each frame until the set number of laps is
 * done. After that the segment holds still and fades out, and the setters restart everything
 * through reset().
 */
package com.valletix.wangxiao_base;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * 功能：沿矩形边框绕行的渐变线段
 */
public class SurroundLineHelper {

    private Paint mPaint, mBitmapPaint;

    /**
     * 线的宽度
     */
    private float mLineWidth = 10;

    private float mLineLength = 100;

    private int mRadius = 0;

    private RectF mRect;

    private Bitmap mBitmap;

    /**
     * Distance in pixels travelled in the current lap, from 0 up to width + height.
     */
    private int dx;

    private int mCircleCount;

    private boolean needInvalidate;

    private SurroundLineConfig mConfig;

    private static final int MAX_ALPHA = 255;

    /**
     * Alpha applied to the strip while drawing; it only drops once all laps are done.
     */
    private int alpha = MAX_ALPHA;

    /**
     * The strip bitmap is rebuilt on the first onDraw after a reset, using the size passed to that
     * call.
     */
    private boolean resetShader = true;

    public SurroundLineHelper(SurroundLineConfig config) {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mBitmapPaint = new Paint();
        mBitmapPaint.setAntiAlias(true);
        mRect = new RectF();
        mConfig = config;
    }

    /**
     * 必须重置的情况：动画未结束，属性发生了变化
     */
    public void reset() {
        // This restarts the laps and the fade and marks the strip for rebuilding; needInvalidate
        // is set so the host draws again.
        this.resetShader = true;
        this.mCircleCount = 0;
        this.dx = 0;
        this.alpha = MAX_ALPHA;
        this.needInvalidate = true;
    }

    public void setLineLength(float lineLength) {
        if (lineLength <= 0) {
            return;
        }
        if (mLineLength != lineLength) {
            mLineLength = lineLength;
            reset();
        }
    }

    public void setLineWidth(float lineWidth) {
        if (lineWidth <= 0) {
            return;
        }
        if (mLineWidth != lineWidth) {
            mLineWidth = lineWidth;
            reset();
        }
    }

    public void setRadius(int radius) {
        if (mRadius != radius) {
            mRadius = radius;
            reset();
        }
    }

    public boolean isNeedInvalidate() {
        return needInvalidate;
    }

    public void onDraw(Canvas canvas, float startX, float startY, float width, float height) {
        // Half the perimeter, which is also the strip length and the length of one lap.
        float circle = (width + height);
        // Once every lap is done, alpha falls by 5 per frame; 255 reaches exactly 0 after 51
        // frames, and only then does drawing stop.
        if (mCircleCount >= mConfig.mTotalCircleCount) {
            if (alpha == 0) {
                needInvalidate = false;
                return;
            } else {
                alpha -= 5;
            }
        } else {
            dx += mConfig.mSpeed;
        }

        // Any overshoot past the lap length is dropped and the next lap starts at 0.
        if (dx >= circle) {//新循环
            mCircleCount++;
            dx = 0;
        }

        initShape(width, height);

        float newStart = mConfig.mStart % circle;
        if (mConfig.clockWise) {
            newStart += dx;
        } else {
            newStart -= dx;
        }

        // mStart % circle plus or minus dx can fall in (-2 * circle, 2 * circle); one shift of
        // circle brings it back into [-circle, circle], the range drawBitmap covers.
        if (newStart < -circle) {
            newStart += circle;
        } else if (newStart > circle) {
            newStart -= circle;
        }

        canvas.save();
        //先clip,防止出现线段
        canvas.clipRect(startX, startY, startX + width, startY + height);
        canvas.translate(startX, startY);
        // The strip was painted opaque, so the fade comes only from this paint's alpha.
        mPaint.setAlpha(alpha);
        //上水平线
        drawBitmap(canvas, newStart, circle);
        //右垂直
        canvas.rotate(90, width, 0);
        // After the rotation about (width, 0), local x along the right edge equals width + y,
        // continuing the top edge's measure, so the segment turns the corner without a jump.
        drawBitmap(canvas, newStart, circle);
        //下水平
        canvas.translate(circle, 0);
        canvas.rotate(90, 0, 0);
        // Bottom and left edges measure from 0 again at the bottom-right corner, so they repeat
        // the top-right pattern half a perimeter later.
        drawBitmap(canvas, newStart, circle);
        //左垂直
        canvas.rotate(90, width, 0);
        drawBitmap(canvas, newStart, circle);

        canvas.restore();

        // The host must keep redrawing, because the position or alpha changed this frame.
        needInvalidate = true;
    }

    private void initShape(float width, float height) {
        if (!resetShader) {
            return;
        }
        resetShader = false;

        float totalLine = width + height;
        // The segment must fit in the strip of width + height, or the gradient stops would run
        // past 1.
        if (mLineLength > totalLine) {
            throw new IllegalStateException("line length " + mLineLength + " should < " + width + " + " + height);
        }
        // With lineLength 100, width 300 and height 200 this is 0.2: the start colour runs to the
        // end colour over 100px, then fades to fully transparent by 500px.
        float offset = mLineLength * 1f / (totalLine);
        //第三个颜色完全透明，渐变位置根据lineLength来设置
        Shader linearGradient = new LinearGradient(0, 0, totalLine, 0,
                new int[]{mConfig.mLineStartColor, mConfig.mLineEndColor, 0xffffff}
                , new float[]{0, offset, 1f}
                , Shader.TileMode.REPEAT);
        mBitmapPaint.setShader(linearGradient);

        mBitmap = Bitmap.createBitmap((int) (totalLine), (int) mLineWidth, Bitmap.Config.ARGB_4444);
        Canvas c = new Canvas(mBitmap);
        if (mConfig.clockWise) {
            // Turning the strip 180 degrees puts the start colour at its right end, the side it
            // moves toward when running clockwise.
            c.rotate(180, totalLine / 2f, mLineWidth / 2f);
        }
        mRect.set(0, 0, totalLine, mLineWidth);
        //draw mRect
        if (mRadius == 0) {
            c.drawRect(mRect, mBitmapPaint);
        } else {
            c.drawRoundRect(mRect, mRadius, mRadius, mBitmapPaint);
        }
    }

    private void drawBitmap(Canvas canvas, float newStart, float circle) {
        canvas.save();
        canvas.translate(newStart, 0);
        // Two copies one lap apart cover the whole [0, circle) span for any newStart in [-circle,
        // circle]; the clip hides the rest.
        if (newStart < 0) {
            canvas.drawBitmap(mBitmap, 0, 0, mPaint);
            canvas.drawBitmap(mBitmap, circle, 0, mPaint);
        } else {
            canvas.drawBitmap(mBitmap, -circle, 0, mPaint);
            canvas.drawBitmap(mBitmap, 0, 0, mPaint);
        }
        canvas.restore();
    }

    public static class SurroundLineConfig {
        /**
         * 默认顺时针走动
         */
        private boolean clockWise = true;
        /**
         * 直线向右平移时候，Bitmap所处的位置,也就是从哪一个角落开始
         */
        private int mStart = 0;
        /**
         * 平移的速度
         */
        private int mSpeed = 3;

        /**
         * The default end colour is the same hue with zero alpha, so the line's tail fades to
         * transparent.
         */
        private int mLineStartColor = 0xff8bfaf8;
        private int mLineEndColor = 0x8bfaf8;
        /**
         * 一共跑多少圈
         */
        private int mTotalCircleCount = 3;

        public void setLineColor(int startColor, int endColor) {
            mLineStartColor = startColor;
            mLineEndColor = endColor;
        }

        public void setStart(int start) {
            this.mStart = start;
        }

        public void setClockWise(boolean clockWise) {
            this.clockWise = clockWise;
        }

        /**
         * Speed is in pixels per frame; zero or negative values are ignored, so the line always
         * moves.
         */
        public void setAnimSpeed(int speed) {
            if (speed <= 0) {
                return;
            }
            mSpeed = speed;
        }

        /**
         * Nothing is checked here: a count of 0 or less starts the fade on the first frame without
         * any lap.
         */
        public void setCircleCount(int circleCount) {
            mTotalCircleCount = circleCount;
        }
    }
}
