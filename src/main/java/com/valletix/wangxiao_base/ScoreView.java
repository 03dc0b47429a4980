/*
 * A horizontal row of equal text cells, one score per cell, each drawn centred in its cell with an
 * optional per-cell colour. XML attributes set the cell count, the gap ratio, the text size and
 * colour, and whether cells are counted from the right. onSizeChanged derives the cell width and
 * gap from the padded width, and onDraw places each cell from them. showScoreAtIndex fills one
 * cell and triggers a redraw, while setSize rebuilds the arrays for a new count.
 */
package com.valletix.wangxiao_base;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ScoreView extends View {
    private Paint paint = new Paint();
    private String[] texts;
    private int[] colors;

    private float mTextSize;
    /**
     * Gap between two cells as a fraction of one cell's width; there are columns - 1 gaps.
     */
    private float h_space_percent;
    private float h_space;
    private float itemSize;
    private int columns;
    private int mTextColor;

    private boolean revert;

    public ScoreView(Context context) {
        this(context, null);
    }

    public ScoreView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScoreView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ScoreView);
        h_space_percent = attributes.getFloat(R.styleable.ScoreView_sv_h_space_percent, 0.1f);
        columns = attributes.getInteger(R.styleable.ScoreView_sv_colums, 5);
        revert = attributes.getBoolean(R.styleable.ScoreView_sv_revert, false);
        mTextSize = attributes.getDimension(R.styleable.ScoreView_android_textSize, 12);
        mTextColor = attributes.getColor(R.styleable.ScoreView_android_textColor, 0xff333333);

        attributes.recycle();

        init();
    }

    private void init() {
        paint.setAntiAlias(true);
        paint.setTextSize(mTextSize);
        paint.setColor(mTextColor);
        paint.setTextAlign(Paint.Align.CENTER);
        texts = new String[columns];
        colors = new int[columns];
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int innerWidth = w - getPaddingLeft() - getPaddingRight();
        // With 540px inner width, 5 columns and 0.1 the divisor is 5 + 4 * 0.1 = 5.4, so each cell
        // is 100px and each gap 10px, filling exactly 540px.
        itemSize = innerWidth / (columns + (columns - 1) * h_space_percent);
        // When the ratio is zero or negative, h_space keeps its earlier value, which is 0 unless a
        // positive ratio set it before.
        if (h_space_percent > 0) {
            h_space = itemSize * h_space_percent;
        }
    }

    public void setSize(int size) {
        // init() replaces both arrays, so every score shown before is dropped and all cells start
        // empty.
        columns = size;
        init();
        // The width may stay the same, so the cells are worked out again for the new count here.
        onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        requestLayout();
    }

    public void showScoreAtIndex(int index, String score,int color) {
        // Only indexes at or past the column count are ignored; postInvalidate lets this be called
        // off the UI thread.
        if (index >= columns) {
            return;
        }
        texts[index] = score;
        colors[index] = color;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The font's top is negative, so the baseline centres the glyph box: height 40, top -11
        // and bottom 3 give (40 - 3 + 11) / 2 = 24.
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();//拿到Fontmetrics设置
        //文字垂直居中时的基线
        float startY = (getHeight() - fontMetrics.bottom - fontMetrics.top) / 2;

        for (int i = 0; i < columns; i++) {
            float startX;
            // Reversed layout counts cell 0 from the right padding edge leftwards, each cell
            // ending where the previous gap begins.
            if (revert) {
                float endX = getWidth() - getPaddingRight() - (i % columns) * (itemSize + h_space);
                startX = endX - itemSize;
            } else {
                startX = (i % columns) * (itemSize + h_space) + getPaddingLeft();
            }
            float centerX = startX + itemSize / 2;
            // In the layout editor each cell shows a placeholder label, and a bar is drawn over
            // the gap to its right.
            if (isInEditMode()) {
                canvas.drawText("x分", centerX, startY, paint);
                canvas.drawRect(startX + itemSize, 0, startX + itemSize + h_space, getBottom(), paint);
            } else {
                // A colour of 0 means none was set, so the default text colour is used; it is
                // restored afterwards so the next cell does not inherit this one.
                if (colors[i] != 0) {
                    paint.setColor(colors[i]);
                }
                canvas.drawText(texts[i] == null ? "" : texts[i], centerX, startY, paint);
                paint.setColor(mTextColor);
            }
        }
    }
}
