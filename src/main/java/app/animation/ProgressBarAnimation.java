/*
 * Moves a ProgressBar's progress smoothly from one value to another. animateTo restarts the same
 * animation object, taking the bar's current progress as the new start so there is no jump.
 */
package app.animation;

import android.os.Build;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

public class ProgressBarAnimation extends Animation {
    public ProgressBar progressBar;
    public float from;
    public float  to;

    public ProgressBarAnimation(ProgressBar progressBar, float from, float to) {
        super();
        this.progressBar = progressBar;
        this.from = from;
        this.to = to;
    }

    public void animateTo(int p) {
        cancel();
        // A null bar makes animateTo do nothing, but applyTransformation does not check for null.
        if(progressBar != null) {
            from = progressBar.getProgress();
            to = p;
            progressBar.startAnimation(this);
        }
    }

    @Override
    public void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        // Linear interpolation: from 20 to 80 at time 0.5 gives 50, and the cast truncates any
        // fraction.
        float value = from + (to - from) * interpolatedTime;
        // On API 24 and later, passing false stops the bar's own progress animation from competing
        // with this one.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            progressBar.setProgress((int)value, false);
        else
            progressBar.setProgress((int)value);
    }
}
