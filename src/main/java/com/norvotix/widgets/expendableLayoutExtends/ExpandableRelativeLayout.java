/*
 * expand measures the layout at its parent's width to find the full content height, optionally
 * schedules staggered fades of the container rows, then animateHeight drives the layout height
 * from 0 to that height; collapse drives it from the current height (or closeSize) down to 0.
 * While an animation runs, the animating flag makes expand and collapse return at once. When it
 * ends, expanded is set and the height is fixed to WRAP_CONTENT or 0. setExpanded skips all of
 * this.
 */
package com.norvotix.widgets.expendableLayoutExtends;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.expandable.AnimationCallback;

/**
 * RelativeLayout that opens and closes by animating its height between 0 and its full content
 * height (the subtopic rows under a topic card). setLayoutCloseSize limits the height a closing
 * animation starts from, so a card that is only partly on screen closes from the visible part.
 * prepareItems makes the rows of the container fade in one after another while it opens.
 */
public class ExpandableRelativeLayout extends RelativeLayout {
    /**
     * Changes only when an animation ends, or through setExpanded; toggle reads it to pick the
     * direction.
     */
    public boolean expanded = false;
    /**
     * Set by the animator's start callback and cleared by its end callback.
     */
    public boolean animating = false;
    /**
     * Milliseconds for the height animation; expand also splits it among the rows of
     * itemsContainer.
     */
    public int duration = 300;
    /**
     * 0 means no limit; one collapse uses it and then resets it to 0.
     */
    public int closeSize = 0;
    public TimeInterpolator interpolator;
    public AnimationCallback listener;
    public LinearLayout itemsContainer;
    /**
     * Divides the duration: with 300 ms and a count of 3, each row fades for 100 ms and rows start
     * at 0, 100 and 200 ms. The delays follow the container's actual child count, so a count
     * smaller than that makes the last rows start after the height animation ends.
     */
    public int itemCount;

    public ExpandableRelativeLayout(Context context) {
        super(context);
    }

    public ExpandableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Opens or closes at once, without animation or listener calls.
     */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        // Layout params are null before the view is added to a parent; then only the visibility
        // changes.
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            params.height = expanded ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
            setLayoutParams(params);
        }
        setVisibility(expanded ? View.VISIBLE : View.GONE);
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setInterpolator(TimeInterpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void setListener(AnimationCallback listener) {
        this.listener = listener;
    }

    public void setLayoutCloseSize(int closeSize) {
        this.closeSize = closeSize;
    }

    public void prepareItems(int count, LinearLayout container) {
        // Nothing is animated here; every later expand uses these values until they are replaced.
        this.itemCount = count;
        this.itemsContainer = container;
    }

    public void toggle() {
        if (expanded) {
            collapse();
        } else {
            expand();
        }
    }

    public void expand() {
        if (animating)
            return;
        // Made visible before measuring and animating, since a GONE view would not show the height
        // changes.
        setVisibility(View.VISIBLE);
        // Before the parent is laid out its width is 0; the screen width stands in then.
        int width = getParent() instanceof View && ((View) getParent()).getWidth() > 0
                ? ((View) getParent()).getWidth() : getResources().getDisplayMetrics().widthPixels;
        // An exact width with an unspecified height gives the full content height, independent of
        // the current height in the layout params, which may be 0.
        measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int target = getMeasuredHeight();

        if (itemsContainer != null && itemCount > 0) {
            long step = duration / itemCount;
            for (int i = 0; i < itemsContainer.getChildCount(); i++) {
                View row = itemsContainer.getChildAt(i);
                row.setAlpha(0f);
                row.animate().alpha(1f).setDuration(step).setStartDelay(step * i).start();
            }
        }

        animateHeight(0, target, true);
    }

    public void collapse() {
        if (animating)
            return;
        int from = getHeight();
        // Used only when positive and below the current height: with height 800 and closeSize 300,
        // the animation runs from 300 to 0, so the height drops to 300 on the first frame.
        if (closeSize > 0 && closeSize < from) {
            from = closeSize;
        }
        animateHeight(from, 0, false);
        // Reset right after starting, so the next collapse starts from the real height unless
        // setLayoutCloseSize is called again.
        closeSize = 0;
    }

    public final void animateHeight(int from, int to, final boolean opening) {
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(duration);
        if (interpolator != null)
            animator.setInterpolator(interpolator);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams params = getLayoutParams();
                params.height = (int) animation.getAnimatedValue();
                setLayoutParams(params);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;
                // Callbacks run in the order onPrepare, onStart, then onExpandStart or
                // onCollapseStart.
                if (listener != null) {
                    listener.onPrepare();
                    listener.onStart();
                    if (opening) {
                        listener.onExpandStart();
                    } else {
                        listener.onCollapseStart();
                    }
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // A ValueAnimator also calls onAnimationEnd after a cancel, so the flags are
                // cleared either way.
                animating = false;
                expanded = opening;
                ViewGroup.LayoutParams params = getLayoutParams();
                // WRAP_CONTENT after opening lets the layout follow later content changes instead
                // of keeping the last animated pixel height.
                params.height = opening ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
                setLayoutParams(params);
                if (listener != null) {
                    // Opening reports onExpandEnd and then onEnd; closing reports only onEnd.
                    if (opening) {
                        listener.onExpandEnd();
                    }
                    listener.onEnd();
                }
            }
        });
        animator.start();
    }
}
