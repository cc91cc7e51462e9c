/*
 * Runs frame-by-frame animation on its own thread. start(callback) installs a FrameCallback and
 * resumeAnimation() stamps the start time and wakes the thread. Each frame passes the elapsed
 * milliseconds to the callback and asks the FrameSource to render. The thread then waits for the
 * source's signal before the next frame. When the callback returns false, the thread parks in
 * wait() until resumeAnimation() or stopAnimation() notifies it.
 */
package fling.anim;

import app.util.AppUtils;

public class AnimationThread extends Thread {
    public volatile boolean running = false;
    public volatile boolean active = false;
    /**
     * Stays -1 until the first resume.
     */
    public volatile long lastTime = -1;

    public volatile FrameCallback frameCallback;
    public FrameSource frameSource;

    public AnimationThread(FrameSource frameSource, String threadName) {
        super(threadName);
        this.frameSource = frameSource;
    }

    public synchronized void resumeAnimation() {
        // Restamping here makes the first frame measure elapsed time from the resume, not from the
        // last frame before a pause.
        lastTime = AppUtils.currentTimeMillis();
        active = true;
        notifyAll();
    }

    public void pause() {
        active = false;
    }

    public synchronized void stopAnimation() {
        running = false;
        active = false;
        notifyAll();
    }

    public void start(FrameCallback frameCallback) {
        if (active) {
            pause();
        }

        this.frameCallback = frameCallback;
        resumeAnimation();
    }

    @Override
    public void run() {
        running = true;
        while (running) {

            while (active && frameCallback != null) {
                long now = AppUtils.currentTimeMillis();

                long elapsedMillis = now - lastTime;
                active = frameCallback.onFrame(frameSource, elapsedMillis);
                frameSource.requestRender();
                lastTime = now;

                // A timed-out wait (false) polls again every 32 ms, a signal breaks out to draw
                // the next frame, and an interrupt ends the animation.
                while (active) {
                    try {
                        // wait in 32 ms steps until the frame source signals
                        if (frameSource.awaitSignal(32L)) {
                            break;
                        }
                    } catch (InterruptedException ignored) {
                        active = false;
                    }
                }
            }

            synchronized (this) {
                // running is rechecked under the lock that stopAnimation() holds, so a stop
                // already made does not leave the thread parked.
                if (running) {
                    try {
                        wait();
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        }
    }
}
