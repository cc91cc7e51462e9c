package dialogs;

import android.content.Context;

import com.norvotix.turkish.R;

/**
 * Shown by the notifications screen when the user comes back from an earning action outside the
 * app (like, share or follow).
 */
public class PopupDialog extends BaseDialog {

    public PopupDialog(Context context) {
        super(context);
    }

    @Override
    public void show(boolean animated) {
        build(context.getString(R.string.popup_dialog_title), context.getString(R.string.popup_dialog_message),
                context.getString(R.string.dialog_button_ok_text), null, null, null);
        super.show(animated);
    }
}
