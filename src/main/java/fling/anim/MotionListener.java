package fling.anim;

/**
 * Receives the distance moved in each fling frame, then onMoveEnd once the fling has slowed down.
 */
public interface MotionListener {
    void onMove(float dx, float dy);

    void onMoveEnd();
}
