/*
 * Replacement of android.support.animation.DynamicAnimation (support-dynamic-animation is not
 * served): a physics-based animation that drives one property of a view frame by frame until it
 * comes to rest, then tells its end listeners. Only the members the plug-in calls.
 */
package android.support.animation;

import android.animation.TimeAnimator;
import android.util.Property;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public abstract class DynamicAnimation {

    /**
     * A view property an animation can drive, with the smallest change of it that can be seen.
     */
    public static class ViewProperty {
        final Property<View, Float> property;
        final float minimumVisibleChange;

        ViewProperty(Property<View, Float> property, float minimumVisibleChange) {
            this.property = property;
            this.minimumVisibleChange = minimumVisibleChange;
        }
    }

    // one pixel for positions, 1/500 for scales, as in the support library
    public static final ViewProperty TRANSLATION_Y = new ViewProperty(View.TRANSLATION_Y, 1f);
    public static final ViewProperty SCALE_X = new ViewProperty(View.SCALE_X, 1f / 500);
    public static final ViewProperty SCALE_Y = new ViewProperty(View.SCALE_Y, 1f / 500);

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
        // The support library's start() throws when called off the main thread. This one checks no
        // thread itself, and only TimeAnimator needs a Looper.
        if (frames != null) {
            return;
        }
        value = property.property.get(view);
        frames = new TimeAnimator();
        frames.setTimeListener(new TimeAnimator.TimeListener() {
            @Override
            public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
                if (deltaTime <= 0) {
                    return;
                }
                boolean atRest = updateValue(deltaTime, property.minimumVisibleChange * 0.75f);
                property.property.set(view, value);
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
