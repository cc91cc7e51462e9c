/*
 * Shows or dismisses a dialog after setting its window's open/close animation style. A null dialog
 * is ignored, and a BadTokenException from a window that is already gone is swallowed.
 */
package dialogs;

import android.app.Dialog;
import android.view.WindowManager;

import com.norvotix.turkish.R;

public class DialogShower {

    public void show(boolean isShow, Dialog dialog) {
        try {
            if ((dialog != null) && (dialog.getWindow() != null)) {
                // The style is set on every call, dismiss calls included, before the window is
                // shown or removed.
                dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationOpenClose;
            }
            if (dialog != null) {
                if (isShow) {
                    dialog.show();
                } else {
                    dialog.dismiss();
                }
            }
        } catch (WindowManager.BadTokenException e) {
            // the activity window is already gone; nothing to show or dismiss
        }
    }
}
