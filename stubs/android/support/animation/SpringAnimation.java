/*
 * Replacement of android.support.animation.SpringAnimation (support-dynamic-animation is not
 * served): drives a view property with a damped spring towards its final position.
 */
package android.support.animation;

import android.view.View;

public final class SpringAnimation extends DynamicAnimation {

    private final SpringForce spring;

    public SpringAnimation(View view, ViewProperty property, float finalPosition) {
        super(view, property);
        spring = new SpringForce(finalPosition);
    }

    public SpringForce getSpring() {
        return spring;
    }

    @Override
    boolean updateValue(long deltaTime, float valueThreshold) {
        spring.updateValues(this, deltaTime);
        // the support library's velocity threshold: the value threshold per 16 ms frame
        if (spring.isAtEquilibrium(value, velocity, valueThreshold, valueThreshold * 62.5f)) {
            value = spring.getFinalPosition();
            velocity = 0;
            return true;
        }
        return false;
    }
}
