package app.animation;

import android.view.animation.Interpolator;

/**
 * Overshoots the end value and settles on it in a few damped swings, like a spring.
 */
public class SpringInterpolator implements Interpolator {
    public float factor = 0.4f;

    @Override
    public float getInterpolation(float input) {
        return (float) (Math.pow(2, -10 * input) * Math.sin((input - factor / 4) * (2 * Math.PI) / factor) + 1);
    }
}
