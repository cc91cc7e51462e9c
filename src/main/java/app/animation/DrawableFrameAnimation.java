/*
 * Shows a numbered drawable sequence on an ImageView's background as the animation runs. Each tick
 * maps the interpolated time to a frame number and loads the drawable whose resource name is the
 * base name followed by that number. Frame 0 is never loaded, so the resources used run from 1 to
 * frameCount.
 */
package app.animation;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

import compat.DrawableLoader;
import app.util.AppUtils;

public class DrawableFrameAnimation extends Animation {
    public String baseName;
    public Context context;

    public int frameCount;
    public int frame = 0;

    public ImageView imageView;
    public int lastFrame = 0;

    public DrawableFrameAnimation(Context context, ImageView imageView, String baseName, int frameCount) {
        super();
        this.context = context;
        this.imageView = imageView;
        this.baseName = baseName;
        this.frameCount = frameCount;
    }

    @Override
    public void applyTransformation(float interpolatedTime, Transformation t) {
        // For example, with frameCount 10 and interpolatedTime 0.34, round(3.4) gives frame 3 and
        // loads baseName + "3". The lastFrame check skips reloading while several ticks round to
        // the same frame.
        frame =  Math.round((float) frameCount * interpolatedTime);
        if (frame > 0 && lastFrame != frame) {
            lastFrame = frame;

            imageView.setBackground(DrawableLoader.getDrawable(context, AppUtils.getDrawableId(context, baseName + frame)));
        }
    }
}
