package app.anim;

import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Rows of the end-game answer lists slide in from the side of their button: variant 1 (correct
 * answers) from the left, variant 2 (wrong answers) from the right.
 */
public class ItemAnimator extends DefaultItemAnimator {
    public int variant;

    public ItemAnimator(int variant) {
        this.variant = variant;
    }

    @Override
    public boolean animateAdd(final RecyclerView.ViewHolder holder) {
        View view = holder.itemView;
        int width = view.getResources().getDisplayMetrics().widthPixels;
        view.setTranslationX(variant == 1 ? -width : width);
        view.setAlpha(0f);
        view.animate().translationX(0f).alpha(1f).setDuration(getAddDuration())
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        dispatchAddFinished(holder);
                    }
                }).start();
        return false;
    }
}
