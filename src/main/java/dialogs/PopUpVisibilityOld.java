/*
 * Follows the same show and hide flow as DialogVisibility, adding a vertical slide, and reuses its
 * finishing check and dismiss.
 */
package dialogs;

import android.app.Dialog;
import android.view.View;
import android.view.Window;

/**
 * The older pop-up transition: the dialog slides up from below while fading in, and slides back
 * down while fading out before it is dismissed.
 */
public class PopUpVisibilityOld {
    /**
     * Milliseconds for each slide-and-fade.
     */
    public static final long DURATION = 300L;

    public void show(boolean visible, final Dialog dialog) {
        if (dialog == null || DialogVisibility.isFinishing(dialog.getContext()))
            return;

        Window window = dialog.getWindow();
        if (visible) {
            dialog.show();
            if (window != null) {
                View view = window.getDecorView();
                // The start offset is a quarter of the display height: on a 2000 px tall display
                // the dialog starts 500 px below its place and rises to 0.
                float offset = view.getResources().getDisplayMetrics().heightPixels / 4f;
                view.setAlpha(0f);
                view.setTranslationY(offset);
                view.animate().alpha(1f).translationY(0f).setDuration(DURATION).start();
            }
        } else if (dialog.isShowing()) {
            if (window != null) {
                View view = window.getDecorView();
                // The offset is recomputed from the display height at the moment of hiding.
                float offset = view.getResources().getDisplayMetrics().heightPixels / 4f;
                view.animate().alpha(0f).translationY(offset).setDuration(DURATION).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // Dismissal waits for the exit animation to end, and is skipped if the
                        // dialog is already gone or its activity is finishing.
                        DialogVisibility.dismiss(dialog);
                    }
                }).start();
            } else {
                DialogVisibility.dismiss(dialog);
            }
        }
    }
}
