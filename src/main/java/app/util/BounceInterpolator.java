package app.util;

import android.view.animation.Interpolator;

/**
 * A damped bounce: amplitude sets how fast the swings die out, frequency how many there are.
 */
public class BounceInterpolator implements Interpolator {
    public double amplitude;
    public double frequency;

    public BounceInterpolator(double amplitude, double frequency) {
        this.amplitude = amplitude;
        this.frequency = frequency;
    }

    @Override
    public float getInterpolation(float time) {
        return (float) (-1 * Math.pow(Math.E, -time / amplitude) * Math.cos(frequency * time) + 1);
    }
}
