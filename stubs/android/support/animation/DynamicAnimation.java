/*
 * Replacement of android.support.animation.DynamicAnimation (support-dynamic-animation is not
 * served): a physics-based animation that drives one property of a view frame by frame until it
 * comes to rest, then tells its end listeners. Only the members the plug-in calls.
 */
package android.support.animation;

import android.animation.TimeAnimator;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public abstract class DynamicAnimation {

    /**
     * A view property an animation can drive, with the smallest change of it that can be seen.
     */
    public abstract static class ViewProperty {
        final float minimumVisibleChange;

        ViewProperty(float minimumVisibleChange) {
            this.minimumVisibleChange = minimumVisibleChange;
        }

        abstract void setValue(View view, float value);

        abstract float getValue(View view);
    }

    // one pixel for positions, 1/500 for scales, as in the support library
    public static final ViewProperty TRANSLATION_Y = new ViewProperty(1f) {
        @Override
        void setValue(View view, float value) {
            view.setTranslationY(value);
        }

        @Override
        float getValue(View view) {
            return view.getTranslationY();
        }
    };

    public static final ViewProperty SCALE_X = new ViewProperty(1f / 500) {
        @Override
        void setValue(View view, float value) {
            view.setScaleX(value);
        }

        @Override
        float getValue(View view) {
            return view.getScaleX();
        }
    };

    public static final ViewProperty SCALE_Y = new ViewProperty(1f / 500) {
        @Override
        void setValue(View view, float value) {
            view.setScaleY(value);
        }

        @Override
        float getValue(View view) {
            return view.getScaleY();
        }
    };

    public interface OnAnimationEndListener {
        void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity);
    }

    private final View view;
    private final ViewProperty property;
    private final List<OnAnimationEndListener> endListeners = new ArrayList<>();
    private TimeAnimator frames;
    float value;
    // units per second
    float velocity;

    DynamicAnimation(View view, ViewProperty property) {
        this.view = view;
        this.property = property;
    }

    public DynamicAnimation setStartVelocity(float startVelocity) {
        velocity = startVelocity;
        return this;
    }

    public DynamicAnimation addEndListener(OnAnimationEndListener listener) {
        if (!endListeners.contains(listener)) {
            endListeners.add(listener);
        }
        return this;
    }

    /**
     * Starts from the property's present value; each frame advances the physics by the frame's
     * time and writes the value to the view.
     */
    public void start() {
        if (frames != null) {
            return;
        }
        value = property.getValue(view);
        frames = new TimeAnimator();
        frames.setTimeListener(new TimeAnimator.TimeListener() {
            @Override
            public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
                if (deltaTime <= 0) {
                    return;
                }
                boolean atRest = updateValue(deltaTime, property.minimumVisibleChange * 0.75f);
                property.setValue(view, value);
                if (atRest) {
                    end();
                }
            }
        });
        frames.start();
    }

    private void end() {
        frames.end();
        frames = null;
        List<OnAnimationEndListener> listeners = new ArrayList<>(endListeners);
        for (OnAnimationEndListener listener : listeners) {
            listener.onAnimationEnd(this, false, value, velocity);
        }
    }

    /**
     * Advances value and velocity by deltaTime ms; true when the animation has come to rest (then
     * value is its final value). valueThreshold is the change below which nothing shows.
     */
    abstract boolean updateValue(long deltaTime, float valueThreshold);
}
