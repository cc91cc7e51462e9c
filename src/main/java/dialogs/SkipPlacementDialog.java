/*
 * A two-button BaseDialog: "yes" runs the confirm listener and then closes, while "no" only
 * closes.
 */
package dialogs;

import androidx.fragment.app.FragmentActivity;

import com.norvotix.turkish.R;

/**
 * Asks before the placement test is skipped; only "yes" calls the confirm listener.
 */
public class SkipPlacementDialog extends BaseDialog {
    /**
     * Read when "yes" is tapped rather than when the dialog is shown, so a listener set after show
     * still takes effect.
     */
    public OnConfirmListener listener;

    public interface OnConfirmListener {
        void onConfirm();
    }

    public SkipPlacementDialog(FragmentActivity activity) {
        super(activity);
    }

    public void setOnConfirmListener(OnConfirmListener listener) {
        this.listener = listener;
    }

    @Override
    public void show(boolean animated) {
        build(context.getString(R.string.skip_placement_title), context.getString(R.string.skip_placement_message),
                context.getString(R.string.button_yes), context.getString(R.string.button_no),
                new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onConfirm();
                        }
                    }
                }, null);
        super.show(animated);
    }
}
