package app.animation;

import android.view.View;

/**
 * Fades a view in from transparent after a delay, making it visible first.
 */
public class FadeAnimator {

    public void fadeIn(View view, long duration, long delay) {
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f).setDuration(duration).setStartDelay(delay).start();
    }
}
