package dialogs;

import android.content.Context;

import com.norvotix.turkish.R;

/**
 * Tells a premium user whose placement level is ready that the levels it chose still have to be
 * downloaded (PromoDialogManager.showHintsIfEligible).
 */
public class HintsDialog extends BaseDialog {

    public interface DismissListener {
        void onDismiss();
    }

    public HintsDialog(Context context) {
        super(context);
    }

    public void setListener(final DismissListener listener) {
        onClosed = listener != null ? listener::onDismiss : null;
    }

    @Override
    public void show(boolean animated) {
        build(context.getString(R.string.hints_dialog_title), context.getString(R.string.hints_dialog_message),
                context.getString(R.string.dialog_button_ok_text), null, null, null);
        super.show(animated);
    }
}
