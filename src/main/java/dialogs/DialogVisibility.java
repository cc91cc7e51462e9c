/*
 * Animates the window's decor view. Showing calls dialog.show and then fades alpha from 0 to 1.
 * Hiding fades to 0 and dismisses in the animation's end action. PopUpVisibilityOld also uses the
 * static dismiss and finishing check.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.Window;

/**
 * Shows a dialog with a short fade-in, or fades it out and dismisses it. Nothing happens for a
 * dialog whose activity is finishing.
 */
public class DialogVisibility {
    /**
     * Fade length in milliseconds, used for both directions.
     */
    public static final long DURATION = 200L;

    public void show(boolean visible, final Dialog dialog) {
        if (dialog == null || isFinishing(dialog.getContext()))
            return;

        Window window = dialog.getWindow();
        if (visible) {
            dialog.show();
            if (window != null) {
                View view = window.getDecorView();
                // The window starts fully transparent and becomes opaque over DURATION.
                view.setAlpha(0f);
                view.animate().alpha(1f).setDuration(DURATION).start();
            }
        } else if (dialog.isShowing()) {
            if (window != null) {
                window.getDecorView().animate().alpha(0f).setDuration(DURATION).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        dismiss(dialog);
                    }
                }).start();
            } else {
                // Without a window there is nothing to fade, so the dialog is dismissed at once.
                dismiss(dialog);
            }
        }
    }

    public static void dismiss(Dialog dialog) {
        // Checked again because the dismissal may come DURATION later, when the dialog may already
        // be gone or its activity finishing.
        if (dialog.isShowing() && !isFinishing(dialog.getContext())) {
            dialog.dismiss();
        }
    }

    public static boolean isFinishing(Context context) {
        // Unwraps ContextWrapper layers until an Activity is found, e.g. a theme wrapper around an
        // Activity. A context with no Activity beneath it counts as not finishing.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity)
                return ((Activity) context).isFinishing();
            context = ((ContextWrapper) context).getBaseContext();
        }
        return false;
    }
}
