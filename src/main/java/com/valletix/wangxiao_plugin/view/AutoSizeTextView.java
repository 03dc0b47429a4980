/*
 * After each draw, resizes its own text until the laid-out lines roughly fill the height inside
 * the padding. Each pass changes the size by one density unit in pixels. Every change causes
 * another layout and draw, so the size settles over several frames. lastGap keeps the previous
 * pass's fit and is reset whenever the text changes.
 */
package com.valletix.wangxiao_plugin.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * description: 一个可以根据容器大小自动调整文字大小的TextView
 */
public class AutoSizeTextView extends AppCompatTextView {
    private float density;
    private float originalTextSize;
    private int lastGap;

    public AutoSizeTextView(Context context) {
        this(context, null);
    }

    public AutoSizeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoSizeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        originalTextSize = getTextSize();
    }

    /**
     * gap is the spare vertical pixels. For example, 100px available and 3 lines of 30px leave 10,
     * so the size grows by 1dp; a gap of -5 shrinks it; anything within ±2 leaves it alone. Growth
     * stops once the size is more than 2dp above the starting size and the text still fits. A
     * positive gap that follows an overflow is accepted, which stops the size flipping between
     * fitting and overflowing.
     */
    private void refitText() {
        float textSize = getTextSize();
        int line = getLineCount();
        Paint.FontMetrics fontMetrics = getPaint().getFontMetrics();
        int height = (int) (fontMetrics.bottom + Math.abs(fontMetrics.top));
        int avalibleHeight = getHeight() - getPaddingBottom() - getPaddingTop();
        int gap = avalibleHeight - line * height;
        if ((textSize - originalTextSize) > (density * 2) && gap >= 0) {
            return;
        }
        if (gap > 0 && lastGap < 0) {
            return;
        }
        lastGap = gap;
        if (gap < -2) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize - density);
        } else if (gap > 2) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize + density);
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Resetting lastGap lets new text grow again even if the previous text ended on an
        // overflow.
        lastGap = 0;
        super.setText(text, type);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        refitText();
    }
}
