/*
 * Shows how much the user has earned from referred friends: the remote-config referrer reward
 * times the stored referral count, alongside the count itself. Confirming with OK clears the
 * stored count and notifies the ReferredCountCallback held in a lazily created holder. Cancelling
 * notifies the callback too but keeps the count. createDismissListener closes a showing dialog and
 * rebuilds it in a new Dialog, shown without PopUpVisibilityOld.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.AppPreferences;
import app.util.ClickBinder;
import com.norvotix.turkish.R;
import com.norvotix.utils.RemoteConfigHelper;

public class ReferredCountDialog {

    private Context context;
    private Dialog dialog;
    private ReferredCountHolder holder;

    public interface ReferredCountCallback {
        void onConfirm();
    }

    public static class ReferredCountHolder {
        private ReferredCountCallback callback;
    }

    public ReferredCountDialog(Context context) {
        this.dialog = new Dialog(context);
        this.context = context;
    }

    /**
     * Needs an Activity as context and does nothing once it is finishing. showPopUp picks
     * PopUpVisibilityOld for showing instead of a plain show().
     */
    public void show(boolean showPopUp) {
        if (!((Activity) context).isFinishing()) {

            // Must come before setContentView, so every call after the first needs a new Dialog,
            // as createDismissListener provides.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_users_referred_count);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(true);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            }

            RemoteConfigHelper remoteConfigHelper = new RemoteConfigHelper();
            // The remote-config value has to be an integer string here, or parseInt throws
            // NumberFormatException before the dialog is shown.
            int reward = Integer.parseInt(remoteConfigHelper.getReferrerReward(context));
            int refer = AppPreferences.getReferredCount(context);

            //message
            TextView messageTxt = dialog.findViewById(R.id.message_txt);
            // Example: a reward of 50 and 3 referrals gives "150" and "3" as the two format
            // arguments, and a count of 0 gives "0" and "0".
            messageTxt.setText(context.getResources().getString(R.string.dialog_refer_earn_from_friends_message, String.valueOf(reward * refer), String.valueOf(refer)));

            //ok button
            LinearLayout btnOK = dialog.findViewById(R.id.ok_btn);
            new ClickBinder(btnOK, true).bind(new ClickBinder.ClickCallback() {
                @Override
                public boolean onClick(View view) {
                    // Clearing happens only here, not on cancel, so a cancelled dialog leaves the
                    // count in place for the next showing.
                    AppPreferences.resetReferredCount(context);

                    if (holder != null && holder.callback != null) {
                        holder.callback.onConfirm();
                    }

                    PopUpVisibilityOld visibilityOld = new PopUpVisibilityOld();
                    visibilityOld.show(false, dialog);
                    return false;
                }
            });

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancel confirms without resetting the count.
                    if (holder != null && holder.callback != null) {
                        holder.callback.onConfirm();
                    }
                }
            });

            if (showPopUp) {
                PopUpVisibilityOld visibilityOld = new PopUpVisibilityOld();
                visibilityOld.show(true, dialog);
            } else {
                dialog.show();
            }
        }
    }

    private ReferredCountHolder getOrCreateHolder() {
        if (this.holder != null) return this.holder;
        this.holder = new ReferredCountHolder();
        return this.holder;
    }

    public void setCallback(ReferredCountCallback callback) {
        getOrCreateHolder().callback = callback;
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public DismissListener createDismissListener() {
        return () -> {
            if (dialog != null && dialog.isShowing())
                ReferredCountDialog.this.dismiss();

            if (!((Activity) context).isFinishing()) {
                // Replaces the dialog because show requests a window feature that can only be set
                // before content is added.
                dialog = new Dialog(context);
                show(false);
            }
        };
    }
}
