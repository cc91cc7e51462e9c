/*
 * Base fragment that adds a text-and-background transition and tracks view state through the
 * inherited state field and updateState. The state is set to 1 once the view is created and back
 * to 0 before it is destroyed.
 */
package ui;

import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;

import com.norvotix.turkish.R;
import com.norvotix.widgets.textview.TextViewCustom;

import app.util.AppUtils;
import app.menu.BaseFragment;

public abstract class AnimatedFragment extends BaseFragment {
    /**
     * Runs only while the view exists and the host activity is not finishing. The text goes from
     * opaque to invisible over 400 ms after a 250 ms delay, and fillAfter keeps it hidden. Type 1
     * animates the background to an inactive drawable and type 2 to the true drawable, both over
     * 500; any other type leaves the background unchanged.
     */
    public void fadeInLayout(LinearLayout view, TextViewCustom text, int type) {
        if (view != null && getHostActivity() != null && !getHostActivity().isFinishing()) {
            if (text != null) {
                AlphaAnimation textFadeIn = new AlphaAnimation(1.0f, 0.0f);
                textFadeIn.setDuration(400);
                textFadeIn.setStartOffset(250);
                textFadeIn.setFillAfter(true);
                text.startAnimation(textFadeIn);
            }
            if (type == 1) {
                AppUtils.animateBackgroundToInactive(getHostActivity(), view, R.drawable.alphabet_rectangle_buttons_bg, R.drawable.rectangle_background_true, R.drawable.alphabet_rectangle_background_inactive, 500);
            } else if (type == 2) {
                AppUtils.animateBackground(getHostActivity(), view, R.drawable.alphabet_rectangle_buttons_bg, R.drawable.rectangle_background_true, 500);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        state = 1;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        // The state is reset before super tears the view down.
        updateState(0);
        super.onDestroyView();
    }
}
