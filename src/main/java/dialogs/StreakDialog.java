package dialogs;

import android.content.Context;

import com.norvotix.turkish.R;

/**
 * Reminds the user of the words waiting for review, by difficulty (easy, medium, hard), and
 * keeps the daily streak going (PromoDialogManager.showStreakDialog).
 */
public class StreakDialog extends BaseDialog {
    public int easy, medium, hard;

    public interface Callback {
        void onDismiss();
    }

    public StreakDialog(Context context, int easy, int medium, int hard) {
        super(context);
        this.easy = easy;
        this.medium = medium;
        this.hard = hard;
    }

    public void setCallback(final Callback callback) {
        onClosed = callback != null ? callback::onDismiss : null;
    }

    @Override
    public void show(boolean animated) {
        build(context.getString(R.string.streak_dialog_title), context.getString(R.string.streak_dialog_message, easy, medium, hard),
                context.getString(R.string.dialog_button_ok_text), null, null, null);
        super.show(animated);
    }
}
