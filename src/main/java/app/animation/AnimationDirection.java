package app.animation;

/**
 * Which way a ViewAnimator entrance runs: IN fades the view in, OUT fades it out.
 */
public enum AnimationDirection {
    IN,
    OUT
}
