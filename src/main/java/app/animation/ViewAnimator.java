package app.animation;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Entrance and exit animations of whole screens: IN fades a view from transparent to opaque, OUT
 * the reverse.
 */
public class ViewAnimator {

    public static class AnimationBuilder {
        public View view;
        public AnimationConfig config = new AnimationConfig();

        public AnimationBuilder(View view) {
            this.view = view;
        }

        public AnimationBuilder setConfig(AnimationConfig config) {
            this.config = config;
            return this;
        }

        public Animator build() {
            boolean in = config.direction != AnimationDirection.OUT;
            ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ALPHA, in ? 0f : 1f, in ? 1f : 0f);
            animator.setDuration(config.duration);
            return animator;
        }
    }
}
