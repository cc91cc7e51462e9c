package fling.anim;

/**
 * What AnimationThread draws into: requestRender asks for the next frame to be drawn, and
 * awaitSignal waits up to timeoutMillis for that frame to be done, returning false on a timeout.
 */
public interface FrameSource {
    void requestRender();

    boolean awaitSignal(long timeoutMillis) throws InterruptedException;
}
