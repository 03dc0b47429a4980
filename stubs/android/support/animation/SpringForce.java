/*
 * Replacement of android.support.animation.SpringForce (support-dynamic-animation is not served):
 * a damped harmonic oscillator of unit mass, stepped with its closed-form solution.
 */
package android.support.animation;

public final class SpringForce {
    public static final float DAMPING_RATIO_HIGH_BOUNCY = 0.2f;
    public static final float DAMPING_RATIO_LOW_BOUNCY = 0.75f;

    // the support library's defaults: STIFFNESS_MEDIUM and DAMPING_RATIO_MEDIUM_BOUNCY
    private double naturalFreq = Math.sqrt(1500f);
    private double dampingRatio = 0.5f;
    private final double finalPosition;

    /**
     * This constructor is package-private here, while the support library's SpringForce
     * constructor is public.
     */
    SpringForce(float finalPosition) {
        this.finalPosition = finalPosition;
    }

    /**
     * A stiffness of zero or less is accepted here, whereas the support library throws
     * IllegalArgumentException for it.
     */
    public SpringForce setStiffness(float stiffness) {
        naturalFreq = Math.sqrt(stiffness);
        return this;
    }

    /**
     * A negative ratio is accepted here, while the support library rejects it with
     * IllegalArgumentException.
     */
    public SpringForce setDampingRatio(float dampingRatio) {
        this.dampingRatio = dampingRatio;
        return this;
    }

    float getFinalPosition() {
        return (float) finalPosition;
    }

    boolean isAtEquilibrium(float value, float velocity, float valueThreshold, float velocityThreshold) {
        return Math.abs(velocity) < velocityThreshold && Math.abs(value - finalPosition) < valueThreshold;
    }

    /**
     * Moves the animation's value and velocity deltaTime ms on along x'' = -k x - 2 zeta w x'.
     */
    void updateValues(DynamicAnimation animation, long deltaTime) {
        double t = deltaTime / 1000d;
        double w = naturalFreq;
        double zeta = dampingRatio;
        double x0 = animation.value - finalPosition;
        double v0 = animation.velocity;
        double x;
        double v;
        if (zeta > 1) {
            double root = w * Math.sqrt(zeta * zeta - 1);
            double gammaPlus = -zeta * w + root;
            double gammaMinus = -zeta * w - root;
            double b = (gammaMinus * x0 - v0) / (gammaMinus - gammaPlus);
            double a = x0 - b;
            x = a * Math.exp(gammaMinus * t) + b * Math.exp(gammaPlus * t);
            v = a * gammaMinus * Math.exp(gammaMinus * t) + b * gammaPlus * Math.exp(gammaPlus * t);
        } else if (zeta == 1) {
            double b = v0 + w * x0;
            double decay = Math.exp(-w * t);
            x = (x0 + b * t) * decay;
            v = b * decay - w * (x0 + b * t) * decay;
        } else {
            double wd = w * Math.sqrt(1 - zeta * zeta);
            double sinCoeff = (zeta * w * x0 + v0) / wd;
            double decay = Math.exp(-zeta * w * t);
            double cos = Math.cos(wd * t);
            double sin = Math.sin(wd * t);
            x = decay * (x0 * cos + sinCoeff * sin);
            v = -zeta * w * x + decay * (-wd * x0 * sin + wd * sinCoeff * cos);
        }
        animation.value = (float) (x + finalPosition);
        animation.velocity = (float) v;
    }
}
