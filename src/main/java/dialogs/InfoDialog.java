/*
 * Builds a dialog from dialog_info_layout with a message, an optional title and an OK button, and
 * tells one optional listener when the user closes it. showInfo keeps its dialog and inputs in
 * public fields so that the DismissListener from createDismissCallback can tear the dialog down
 * and build it again. showCustomInfo builds a one-off dialog with a button label chosen by the
 * caller. The listener sits in a lazily created InfoListenerHolder that is read at close time, so
 * a listener set after showing is still called. Both show methods cast the context to Activity and
 * do nothing while that activity is finishing.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvotix.turkish.R;

import app.util.AppUtils;
import app.util.ClickBinder;

/**
 * There is no constructor, so context and dialog stay null until showInfo runs. onDismiss reads
 * context and needs showInfo to have run first.
 */
public class InfoDialog {
    public Context context;
    public String title, message;
    /**
     * Replaced on each showInfo call; showCustomInfo never assigns it.
     */
    public Dialog dialog;
    /**
     * Null until setListener or ensureListenerHolder runs, which is why every callback tests it
     * before reading.
     */
    public InfoListenerHolder infoListenerHolder;

    /**
     * onDismiss dismisses a showing dialog and rebuilds it from the stored context, title and
     * message.
     */
    public DismissListener createDismissCallback() {
        return new DismissListener() {
            @Override
            public void onDismiss() {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                // No rebuild happens for a finishing activity, so no dialog is attached to a
                // closing window.
                if (!((Activity) context).isFinishing()) {
                    dialog = new Dialog(context);
                    showInfo(context, title, message);
                }
            }
        };
    }

    /**
     * The holder is created on the first call and the same instance is returned after that; the
     * result is never null.
     */
    public InfoListenerHolder ensureListenerHolder() {
        return (this.infoListenerHolder != null ? this.infoListenerHolder : (this.infoListenerHolder = new InfoListenerHolder()));
    }

    /**
     * Replaces any earlier listener. Passing null stops notifications, because the callbacks skip
     * a null listener.
     */
    public void setListener(InfoListener infoListener) {
        InfoListenerHolder.setListener(ensureListenerHolder(), infoListener);
    }

    /**
     * The context must be an Activity, or the cast throws ClassCastException. For a finishing
     * activity nothing happens, and the earlier fields are not overwritten.
     */
    public void showInfo(final Context context, final String inputTitle, final String message) {
        if (!((Activity) context).isFinishing()) {
            // Kept so that onDismiss can rebuild the same dialog later.
            this.context = context;
            this.title = inputTitle;
            this.message = message;

            this.dialog = new Dialog(context);

            // requestWindowFeature has to come before setContentView; Android throws if a feature
            // is requested after content is set.
            this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.dialog.setContentView(R.layout.dialog_info_layout);
            this.dialog.setCancelable(true);

            // View wiring and showing both sit inside this check, so a dialog without a window is
            // never shown.
            if (this.dialog.getWindow() != null) {
                // A transparent window background leaves only the layout's own drawing visible.
                // Width fills the screen and height follows the content.
                this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                this.dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

                final LinearLayout titleContainer = this.dialog.findViewById(R.id.titleContainer);
                final LinearLayout okBtn = this.dialog.findViewById(R.id.ok_btn);
                final TextView okBtnTxt = this.dialog.findViewById(R.id.okBtn_txt);
                final TextView messageTxt = this.dialog.findViewById(R.id.message_txt);
                final TextView titleTxt = this.dialog.findViewById(R.id.title_txt);

                // A null title hides the whole title row. An empty string keeps the row visible
                // with no text.
                if (inputTitle != null) {
                    titleTxt.setText(inputTitle);
                } else {
                    titleContainer.setVisibility(View.GONE);
                }
                messageTxt.setText(AppUtils.formatText(message));
                okBtnTxt.setText(context.getResources().getString(R.string.dialog_button_ok_text));

                // Cancelling, such as with the back key while the dialog is cancelable, tells the
                // listener the same way the OK button does.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if ((infoListenerHolder != null) && (InfoListenerHolder.getListener(infoListenerHolder) != null)) {
                            InfoListenerHolder.getListener(infoListenerHolder).onDismiss();
                        }
                    }
                });

                // The handler dismisses first and then notifies, so the listener runs after the
                // dialog is gone. dismiss does not fire the cancel listener, so the listener runs
                // once per close.
                new ClickBinder(okBtn, true).bind(new ClickBinder.ClickCallback() {
                    @Override
                    public boolean onClick(final View v) {
                        // This reads the dialog field when the button is clicked, not when the
                        // handler is bound.
                        new DialogShower().show(false, dialog);
                        if ((infoListenerHolder != null) && (InfoListenerHolder.getListener(infoListenerHolder) != null)) {
                            InfoListenerHolder.getListener(infoListenerHolder).onDismiss();
                        }
                        return false;
                    }
                });

                // The dialog is shown last, after every view and listener is bound.
                new DialogShower().show(true, this.dialog);
            }
        }
    }

    /**
     * Uses a local dialog instead of the field, so onDismiss does not rebuild it. A null title leaves
     * the title text empty but the row visible. It shares infoListenerHolder with showInfo.
     */
    public void showCustomInfo(final Context c2, final String titleStr, final String messageStr, final String okStr) {
        if (!((Activity) c2).isFinishing()) {
            // Because the dialog is local, the click handler below always dismisses this very
            // dialog.
            final Dialog dialog = new Dialog(c2);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_info_layout);
            dialog.setCancelable(true);

            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

                final LinearLayout okBtn = dialog.findViewById(R.id.ok_btn);
                final TextView okBtnTxt = dialog.findViewById(R.id.okBtn_txt);
                final TextView messageTxt = dialog.findViewById(R.id.message_txt);
                final TextView titleTxt = dialog.findViewById(R.id.title_txt);

                titleTxt.setText(titleStr);
                messageTxt.setText(AppUtils.formatText(messageStr));
                // The button label comes from the caller rather than from a string resource.
                okBtnTxt.setText(okStr);

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if ((infoListenerHolder != null) && (InfoListenerHolder.getListener(infoListenerHolder) != null)) {
                            InfoListenerHolder.getListener(infoListenerHolder).onDismiss();
                        }
                    }
                });

                new ClickBinder(okBtn, true).bind(new ClickBinder.ClickCallback() {
                    @Override
                    public boolean onClick(final View v) {
                        new DialogShower().show(false, dialog);
                        if ((infoListenerHolder != null) && (InfoListenerHolder.getListener(infoListenerHolder) != null)) {
                            InfoListenerHolder.getListener(infoListenerHolder).onDismiss();
                        }
                        return false;
                    }
                });

                new DialogShower().show(true, dialog);
            }
        }
    }

    /**
     * Holds one listener. The static accessors take the holder as an argument and throw
     * NullPointerException when it is null, hence the null checks where they are called.
     */
    public static class InfoListenerHolder {
        public InfoListener listener;

        public static InfoListener getListener(InfoListenerHolder infoListenerHolder) {
            return infoListenerHolder.listener;
        }

        /**
         * Returns the listener it stored.
         */
        public static InfoListener setListener(InfoListenerHolder infoListenerHolder, InfoListener listener) {
            infoListenerHolder.listener = listener;
            return listener;
        }
    }

    /**
     * Called once each time an info dialog is closed, by OK or by cancel.
     */
    public interface InfoListener {
        void onDismiss();
    }
}
