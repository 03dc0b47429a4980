/*
 * Renders one line of text as a vector path, scaled to fill the view while keeping the text's
 * aspect ratio, with an optional stroke drawn under the fill. init reads the attributes and calls
 * initTextPath, which turns the text into a path and records its natural width and height.
 * onMeasure uses that width-to-height ratio to size the view along bounded dimensions. onDraw then
 * translates and scales the canvas so the path spans one dimension, placed by gravity along the
 * other. Setters that change the text or its size rebuild the path and request a layout.
 */
package com.valletix.wangxiao_base;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

public class LabelView extends View {
    private static final boolean debug = false;

    /**
     * Serves for both the stroke and the fill, with onDraw switching its style and color before
     * each path.
     */
    private final Paint mPaint = new Paint();
    /**
     * Used only to produce the glyph path and the font metrics, never to draw.
     */
    private final Paint mTextPaint = new Paint();

    private float mStrokeWidth;
    private int mStrokeColor;
    private float mTextWidth;
    private float mTextHeight;
    private float mTextSize;
    private int mTextColor;
    private String mText;
    boolean mIsBold;

    private int gravity = Gravity.CENTER;

    public LabelView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public LabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public LabelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LabelView, defStyle, 0);
        mStrokeColor = a.getColor(R.styleable.LabelView_lb_strokeColor, 0xff000000);
        mStrokeWidth = a.getDimension(R.styleable.LabelView_lb_strokeWidth, 0f);
        // The fallback 16 is taken as raw pixels.
        mTextSize = a.getDimension(R.styleable.LabelView_android_textSize, 16);
        mTextColor = a.getColor(R.styleable.LabelView_android_textColor, 0xFFFFFFFF);
        gravity = a.getInt(R.styleable.LabelView_android_gravity, Gravity.CENTER);
        mText = a.getString(R.styleable.LabelView_android_text);
        mIsBold = a.getBoolean(R.styleable.LabelView_lb_is_bold, false);
        a.recycle();

        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(mTextSize);
        // setFlags replaces every paint flag, leaving only anti-aliasing.
        mTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        if (mIsBold) {
            mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        }
        mPaint.setAntiAlias(true);
        mPaint.setColor(mStrokeColor);
        mPaint.setStrokeWidth(mStrokeWidth);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        initTextPath();
    }

    private Path path = new Path();
    private Path path2 = new Path();

    private void initTextPath() {
        // Both paths are cleared first, so empty text or edit mode leaves nothing to draw. The
        // previous width and height are kept.
        path.reset();
        path2.reset();
        if (TextUtils.isEmpty(mText) || isInEditMode())
            return;
        Paint.FontMetrics metrics = mTextPaint.getFontMetrics();
        // Placing the baseline at |ascent| puts the top of the tallest glyphs at y 0, so the path
        // spans 0 to ascent + descent in height.
        mTextPaint.getTextPath(mText, 0, mText.length(), 0f,
                Math.abs(metrics.ascent), path);
        path.close();

        mTextWidth = mTextPaint.measureText(mText);
        mTextHeight = Math.abs(metrics.ascent) + metrics.descent;
    }

    /**
     * Rebuilds the text path, then requests a new layout and a redraw.
     *
     * @param text the text to show
     */
    public void setText(String text) {
        mText = text;
        initTextPath();
        requestLayout();
        postInvalidate();
    }

    public void setTextSize(float size) {
        mTextSize = size;
        mTextPaint.setTextSize(mTextSize);
        // A new size changes the glyph outlines and metrics, so the path and the measured ratio
        // are rebuilt.
        initTextPath();
        requestLayout();
    }

    public void setStrokeWidth(float width) {
        // The width is in path units; it is applied in onDraw after the canvas is scaled, so the
        // stroke scales with the text.
        mStrokeWidth = width;
        postInvalidate();
    }

    public void setTextColor(int color) {
        mTextColor = color;
        postInvalidate();
    }

    public void setStrokeColor(int color) {
        mStrokeColor = color;
        postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // An exact width gives the height from the text ratio; for example, width 300 with text
        // 150x50 gives height 100.
        if (heightMode == MeasureSpec.AT_MOST && widthMode == MeasureSpec.EXACTLY) {

            int h = 0;
            if (mTextWidth > 0) {
                h = (int) (width * mTextHeight / mTextWidth);
            }
            setMeasuredDimension(width, h);

        } else if (heightMode == MeasureSpec.EXACTLY
                && widthMode == MeasureSpec.AT_MOST) {

            int w = 0;
            if (mTextHeight > 0) {
                w = (int) (height * mTextWidth / mTextHeight);
            }
            setMeasuredDimension(w, height);

        } else if (heightMode == MeasureSpec.AT_MOST
                && widthMode == MeasureSpec.AT_MOST) {

            // Both bounded: shrink to fit width, else height, else use the text's natural size;
            // text that is too wide and too tall fits the side that bounds it more.
            if (mTextWidth > width && mTextWidth * height >= mTextHeight * width) {
                setMeasuredDimension(width,
                        (int) (width * mTextHeight / mTextWidth));
            } else if (mTextHeight > height) {
                setMeasuredDimension((int) (height * mTextWidth / mTextHeight),
                        height);
            } else {
                setMeasuredDimension((int) mTextWidth, (int) mTextHeight);
            }

        } else {
            // All other combinations, including both dimensions exact or unspecified, take the
            // spec sizes unchanged.
            setMeasuredDimension(width, height);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isInEditMode()) {
            // The editor preview shows a solid red block instead of text.
            canvas.drawColor(Color.RED);
            return;
        }
        if (TextUtils.isEmpty(mText)) {
            return;
        }

        // A text ratio larger than the view's means the text is relatively wider, so it fits the
        // width. A 300x300 view with 150x50 text gives tw 300, th 100 and, when centered, dy 100.
        float w1 = mTextWidth * 1.0f / mTextHeight;
        float w2 = getWidth() * 1.0f / getHeight();

        canvas.save();
        if (w1 > w2) {
            float tw = getWidth() * 1.0f;
            float th = tw / w1;
            float dy;
            // Only exact START and END match here; any other gravity value centers the text, and
            // the same constants choose top or bottom in this branch.
            if (gravity == Gravity.START) {
                dy = 0;
            } else if (gravity == Gravity.END) {
                dy = getHeight() - th;
            } else {
                dy = (getHeight() - th) / 2.0f;
            }
            canvas.translate(0, dy);
            // tw and th keep the text's ratio, so both scale factors are equal and the glyphs are
            // not distorted.
            canvas.scale(tw / mTextWidth, th / mTextHeight, 0, 0);
        } else {
            float th = getHeight() * 1.0f;
            float tw = th * w1;
            float dx;
            if (gravity == Gravity.START) {
                dx = 0;
            } else if (gravity == Gravity.END) {
                dx = getWidth() - tw;
            } else {
                dx = (getWidth() - tw) / 2.0f;
            }
            canvas.translate(dx, 0f);
            canvas.scale(tw / mTextWidth, th / mTextHeight, 0, 0);
        }
        // The stroke is drawn first, so the fill covers its inner half and only an outline remains
        // visible outside the glyphs.
        if (mStrokeWidth > 0) {
            mPaint.setColor(mStrokeColor);
            mPaint.setStrokeWidth(mStrokeWidth);
            mPaint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(path, mPaint);
        }
        mPaint.setColor(mTextColor);
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, mPaint);
        canvas.restore();
    }
}
