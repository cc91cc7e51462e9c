/*
 * A BaseDialog with a fixed OK-only message, whose listener is adapted onto BaseDialog's onClosed
 * hook.
 */
package dialogs;

import android.content.Context;

import com.norvotix.turkish.R;

/**
 * Tells the user that the level found by the placement test is ready
 * (PromoDialogManager.showProgressIfEligible).
 */
public class ProgressDialog extends BaseDialog {

    public interface DismissListener {
        void onDismiss();
    }

    public ProgressDialog(Context context) {
        super(context);
    }

    public void setListener(final DismissListener listener) {
        // Replaces any earlier listener; null clears it, so closing runs nothing.
        onClosed = listener != null ? listener::onDismiss : null;
    }

    @Override
    public void show(boolean animated) {
        // Built on every show from string resources; the null negative text hides the second
        // button.
        build(context.getString(R.string.progress_dialog_title), context.getString(R.string.progress_dialog_message),
                context.getString(R.string.dialog_button_ok_text), null, null, null);
        super.show(animated);
    }
}
