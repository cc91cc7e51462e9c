/*
 * Reacts to the expand and collapse phases of a topic's ExpandableRelativeLayout. It reads the
 * row's position, holder and topic from the owning ReviewTopicClickListener, and topicCount,
 * context and scrollView from its fragment. Before expanding, it grows a bottom spacer view; after
 * expanding, it shrinks the spacer again. The last row's background is swapped as it collapses and
 * expands. Rows among the last three are scrolled to their top once expansion ends.
 */
package favorites2;

import android.animation.ObjectAnimator;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;

import app.animation.ViewHeightAnimation;
import app.expandable.AnimationCallback;
import compat.DrawableLoader;

import app.animation.SpringInterpolator;

public class ReviewTopicAnimationListener implements AnimationCallback {
    public final ReviewTopicClickListener clickListener;
    /**
     * The expand duration chosen by the click listener: 150 ms per subtopic entry.
     */
    public final int duration;
    public final View bottomView;

    public ReviewTopicAnimationListener(ReviewTopicClickListener clickListener, int duration, View bottomView) {
        this.clickListener = clickListener;
        this.duration = duration;
        this.bottomView = bottomView;
    }

    @Override
    public void onPrepare() {
        new StringBuilder().append(clickListener.position).append(" ").append(clickListener.fragment.topicCount);
        // A last row has nothing below it, so the spacer is given 100 px and shown before the
        // layout animates.
        if (clickListener.position == clickListener.fragment.topicCount - 1) //если этот элемент последний
        {
            bottomView.getLayoutParams().height = 100;
            bottomView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onExpandStart() {
        int durationSubtem = duration;

        if (clickListener.topic.getSubtopics().size() > 1) {
            // Integer division happens first: for 3 entries, 450 / 100 * 70 gives 280 ms, not 315.
            durationSubtem = durationSubtem / 100 * 70;

            bottomView.setVisibility(View.VISIBLE);

            Animation a = new ViewHeightAnimation(bottomView, 100, 1);
            a.setDuration(durationSubtem);
            a.setInterpolator(new AccelerateDecelerateInterpolator());
            bottomView.startAnimation(a);
        }
    }

    @Override
    public void onCollapseStart() {
        if (clickListener.position == clickListener.fragment.topicCount - 1) //если этот элемент последний
        {
            // The last row's root background is swapped as soon as collapsing starts.
            Drawable drawable = DrawableLoader.getDrawable(clickListener.fragment.context, 2131232350);
            clickListener.holder.getRootLayout().setBackground(drawable);
        }
    }

    @Override
    public void onExpandEnd() {
        if (clickListener.position == clickListener.fragment.topicCount - 1) //если этот элемент last
        {
            Drawable drawable = DrawableLoader.getDrawable(clickListener.fragment.context, 2131232347);
            clickListener.holder.getRootLayout().setBackground(drawable);
        }

        int durationSubtem = duration;

        if (clickListener.topic.getSubtopics().size() > 1) {
            // The same integer rounding applies: 450 / 100 * 40 gives 160 ms for shrinking the
            // spacer back.
            durationSubtem = durationSubtem / 100 * 40;

            Animation a = new ViewHeightAnimation(bottomView, 100, 0);
            a.setDuration(durationSubtem);
            a.setInterpolator(new AccelerateDecelerateInterpolator());
            bottomView.startAnimation(a);
        }

        // Rows before the last three were already scrolled by the click listener before expanding;
        // the last three are scrolled here instead. With only three topics, every row takes this
        // path.
        if (clickListener.position >= clickListener.fragment.topicCount - 3) {
            ObjectAnimator animation = ObjectAnimator.ofInt(clickListener.fragment.scrollView, "scrollY", clickListener.holder.itemView.getTop());

            //ObjectAnimator has method setInterpolator for set it
            animation.setInterpolator(new SpringInterpolator());
            animation.setDuration(600);
            animation.start();
        }
    }

    @Override
    public void onEnd() {

    }
}
