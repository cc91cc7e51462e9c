package app.anim;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

/**
 * Slides the end-game answer list in under the tapped result button or back out. state is the
 * button state machine of EndGameFragment: 1 opens the list, 2 closes it (out of sight), 3 switches the open list
 * to the other button (the list stays open). offset is the slide distance: the container height in
 * portrait, its width in landscape. The other button is dimmed while a list is open, and stays dim
 * after closing only when its count is 0.
 */
public class SlideAnimation extends Animation {
    public View root;
    public RelativeLayout selected;
    public RelativeLayout other;
    public RelativeLayout list;
    public int offset;
    public int state;
    public int otherCount;
    public boolean portrait;

    public SlideAnimation(Context context, View root, RelativeLayout selected, RelativeLayout other, RelativeLayout list,
                          int offset, int state, int otherCount) {
        this.root = root;
        this.selected = selected;
        this.other = other;
        this.list = list;
        this.offset = offset;
        this.state = state;
        this.otherCount = otherCount;
        this.portrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    @Override
    public void applyTransformation(float interpolatedTime, Transformation t) {
        float shift;
        if (state == 1) {
            shift = offset * (1f - interpolatedTime);
        } else if (state == 2) {
            shift = offset * interpolatedTime;
        } else {
            shift = 0f;
        }

        // A closed list is out of sight: it slides out, then hides.
        list.setVisibility(state == 2 && interpolatedTime >= 1f ? View.INVISIBLE : View.VISIBLE);
        if (portrait) {
            list.setTranslationY(shift);
        } else {
            list.setTranslationX(shift);
        }

        selected.setAlpha(1f);
        if (state == 2) {
            other.setAlpha(otherCount == 0 ? 0.5f : 0.5f + 0.5f * interpolatedTime);
        } else {
            other.setAlpha(0.5f);
        }
    }
}
