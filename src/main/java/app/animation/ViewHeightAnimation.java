/*
 * Grows or shrinks a view's layout height between 0 and a full height as the animation runs,
 * writing the new height into its layout params on each tick that changes it.
 */
package app.animation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ViewHeightAnimation extends Animation {
    public int fullHeight;
    public int lastHeight;
    public View view;
    public int mode;

    public ViewHeightAnimation(View view, int fullHeight, int mode) {
        this.view = view;
        this.fullHeight = fullHeight;
        this.mode = mode; // 1 expands the view, any other value collapses it

        lastHeight = -1;
    }

    @Override
    public void applyTransformation(float interpolatedTime, Transformation transformation) {
        int newHeight;
        // With fullHeight 200 at time 0.25, expanding gives 50 and collapsing gives 200 - 50 =
        // 150.
        if (mode == 1)
            newHeight = Math.round(fullHeight * interpolatedTime);
        else
            newHeight = fullHeight - Math.round(fullHeight * interpolatedTime);

        // Starting lastHeight at -1 means the first tick always applies, even when the height is
        // 0.
        if (lastHeight != newHeight) {
            lastHeight = newHeight;
            new StringBuilder().append(mode).append(" ").append(newHeight);
            // The params are set back with setLayoutParams so the view is laid out again at the
            // new height.
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.height = newHeight;
            view.setLayoutParams(params);
        }
    }
}
