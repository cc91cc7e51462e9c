package fling.anim;

/**
 * Returning false makes AnimationThread stop calling until start or resumeAnimation runs again.
 */
public interface FrameCallback {
    /**
     * Called for each frame that the animation wants to render.
     *
     * @param frameSource  The frame source that requested this frame.
     * @param elapsedTimeMillis Time that has elapsed between the last frame and this frame.
     * @return Boolean value indicating whether or not this animation should continue
     */
    boolean onFrame(FrameSource frameSource, long elapsedTimeMillis);
}
