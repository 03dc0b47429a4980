package com.jalrorix.wangxiao.view;

import android.animation.ValueAnimator;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.widget.TextView;

/**
 * Text that jumps: it starts at scale times its size and shrinks back over duration ms.
 */
public class JumpingSizeSpan extends MetricAffectingSpan {
    /**
     * The size factor, running from scale down to 1. At 1 the text keeps its own size.
     */
    private float current;

    public JumpingSizeSpan(final TextView host, float scale, long duration) {
        current = scale;
        // Starts as soon as the span is built. For example, scale 2 and duration 300 give double
        // size shrinking to normal over 300 ms.
        ValueAnimator animator = ValueAnimator.ofFloat(scale, 1f);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                current = (Float) animation.getAnimatedValue();
                // the size changed, so the text is laid out again
                host.setText(host.getText());
            }
        });
        animator.start();
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        // Measuring and drawing use the same factor, so layout and painting agree. 16 px at 1.5
        // gives 24 px.
        paint.setTextSize(paint.getTextSize() * current);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setTextSize(paint.getTextSize() * current);
    }
}
