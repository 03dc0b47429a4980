/*
 * Renders a text string centred in the view, using one paint that every constructor creates.
 * onMeasure turns an exact height into a square, and onDraw sizes the text from the current
 * height. The checked flag reaches the drawable state through refreshDrawableState, which calls
 * onCreateDrawableState.
 */
package com.valletix.wangxiao_base;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

/**
 * Draws centered white text; with an exact height the view is measured as a square of that height.
 * Checked adds the checked state to its drawable state, so a state-list background shows it.
 */
public class SquareTextView extends View implements Checkable {
    public SquareTextView(Context context) {
        super(context);
        initPaint();
    }

    public SquareTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public SquareTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    Paint textPaint;
    private void initPaint() {
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // An exact height of 120 gives a 120 by 120 view whatever width was offered; any other
        // height mode falls back to the default View measuring.
        if (heightMode == MeasureSpec.EXACTLY) {
            setMeasuredDimension(height, height);
        }else{
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    String text;
    public void setText(String text){
        this.text = text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (text == null) {
            return;
        }
        int height = getHeight();
        int width = getWidth();
        // Integer division applies here, so a 100-pixel height gives 33-pixel text.
        textPaint.setTextSize(height/3);
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // top is negative and bottom positive, so this centres the font box vertically: with
        // height 90, top -28 and bottom 8, the baseline is 55.
        float baseline = (height - fontMetrics.bottom - fontMetrics.top) / 2;
        canvas.drawText(text, width / 2,baseline,textPaint);
    }

    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};
    private boolean checked;

    @Override
    public void setChecked(boolean checked) {
        // The drawable state is refreshed only on a real change, so repeated calls with the same
        // value do no work.
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is requested so that mergeDrawableStates has room to add the checked
        // state.
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(state, CHECKED_STATE_SET);
        }
        return state;
    }
}
