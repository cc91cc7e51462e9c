package app.animation;

/**
 * Duration and direction of one ViewAnimator animation. Without setDirection it runs IN.
 */
public class AnimationConfig {
    public long duration = 300L;
    public AnimationDirection direction = AnimationDirection.IN;

    public AnimationConfig setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public AnimationConfig setDirection(AnimationDirection direction) {
        this.direction = direction;
        return this;
    }
}
