/*
 * Animates a fling as a FrameCallback. Each frame moves by the current velocity times the elapsed
 * seconds, then damps the velocity.
 */
package fling.anim;

public class FlingAnimation implements FrameCallback {

    public float friction = 0.95f;
    public float minVelocity = 10f;

    public float velocityX;
    public float velocityY;

    public MotionListener listener;

    @Override
    public boolean onFrame(FrameSource frameSource, long elapsedTimeMillis) {
        float elapsedSecs = elapsedTimeMillis / 1000f;

        float dx = velocityX * elapsedSecs;
        float dy = velocityY * elapsedSecs;

        // Damping is per frame, whatever the frame length: 1000 becomes 950, then 902.5.
        velocityX *= friction;
        velocityY *= friction;

        // The fling ends once both components are at or below minVelocity, and the listener gets
        // onMoveEnd on that final frame.
        boolean running = Math.abs(velocityX) > minVelocity || Math.abs(velocityY) > minVelocity;

        if (listener != null) {
            listener.onMove(dx, dy);
            if (!running) listener.onMoveEnd();
        }
        return running;
    }

    public void setVelocityX(float velocityX) {
        this.velocityX = velocityX;
    }

    public void setVelocityY(float velocityY) {
        this.velocityY = velocityY;
    }

    public void setListener(MotionListener listener) {
        this.listener = listener;
    }
}
