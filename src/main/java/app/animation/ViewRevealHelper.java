/*
 * Plays a circular reveal that shows or hides a view from its top-right corner. revealView
 * registers a one-shot pre-draw listener, so the view's size is known before the animation is
 * built. Hiding waits for the animation to end, then makes the view invisible and removes the
 * fragment held in the popup menu container.
 */
package app.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.norvotix.turkish.R;

public class ViewRevealHelper {

    public void revealView(View view, boolean isVisible, FragmentManager manager, String tag) {

        if(view != null) {
            // When showing, the view is made invisible first so it does not flash at full size
            // before the reveal starts.
            if (isVisible) {
                view.setVisibility(View.INVISIBLE);
            }
            view.getViewTreeObserver().addOnPreDrawListener(new RevealPreDrawListener(this, view, isVisible, manager));
        }

    }

    public static class RevealPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
        View view;
        boolean isVisible;
        FragmentManager manager;

        public RevealPreDrawListener(ViewRevealHelper parent, View view, boolean isVisible, FragmentManager manager) {
            this.view = view;
            this.isVisible = isVisible;
            this.manager = manager;
        }

        @Override
        public boolean onPreDraw() {
            // The listener removes itself right away, so the animation is set up only once.
            view.getViewTreeObserver().removeOnPreDrawListener(this);

            // The centre is at (width, 0), the top-right corner. The radius is the diagonal, so
            // the circle reaches the far corner; for a 300 by 400 view it is 500.
            int cx = view.getWidth();
            int cy = 0;
            int finalRadius = (int) Math.hypot(cx, view.getHeight());
            Animator anim;
            if (isVisible) {
                // The reveal runs only on an attached, enabled view; otherwise a view being shown
                // keeps the INVISIBLE state set in revealView.
                if (view.isAttachedToWindow() && view.isEnabled()) {
                    anim = ViewAnimationUtils.createCircularReveal(view, cx, cy, 0, finalRadius);
                    anim.setDuration(350);
                    anim.start();
                    view.setVisibility(View.VISIBLE);
                }
            } else {
                if (view.isAttachedToWindow() && view.isEnabled()) {
                    anim = ViewAnimationUtils.createCircularReveal(view, cx, cy, finalRadius, 0);
                    anim.setDuration(350);
                    anim.start();

                    // A circular reveal does not change visibility, so the end listener finishes
                    // the hide.
                    anim.addListener(new RevealEndListener(this));
                }
            }

            // Returning true lets the current frame draw.
            return true;
        }

        public static class RevealEndListener extends AnimatorListenerAdapter {
            RevealPreDrawListener preDrawListener;

            public RevealEndListener(RevealPreDrawListener preDrawListener) {
                this.preDrawListener = preDrawListener;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                preDrawListener.view.setVisibility(View.INVISIBLE);
                if (preDrawListener.manager != null) {
                    Fragment fragment = preDrawListener.manager.findFragmentById(R.id.popup_menu_container);
                    if (fragment != null)
                        preDrawListener.manager.beginTransaction().remove(fragment).commitAllowingStateLoss();
                }
                super.onAnimationEnd(animation);
            }
        }
    }
}
