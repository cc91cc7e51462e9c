/*
 * Builds and shows a one-button dialog telling the user the referrer reward read from remote
 * config, and marks the user as referred as soon as it is built. The caller registers a
 * ReferCallback through setCallback. The callback lives in a lazily made holder and fires on both
 * the OK button and a cancel. createDismissListener yields a listener that closes the current
 * dialog and rebuilds it in a new Dialog instance.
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

import app.util.ClickBinder;
import app.util.ReferralHelper;
import com.norvotix.turkish.R;
import com.norvotix.utils.RemoteConfigHelper;
import com.norvotix.widgets.textview.TextViewCustom;

public class ReferDialog {

    private Context context;
    private Dialog dialog;
    /**
     * Stays null until setCallback runs, so every callback site checks both holder and callback.
     */
    private ReferHolder holder;

    public interface ReferCallback {
        void onConfirm();
    }

    public static class ReferHolder {
        private ReferCallback callback;
    }

    public ReferDialog(Context context) {
        this.dialog = new Dialog(context);
        this.context = context;
    }

    /**
     * The context must be an Activity, since it is cast before anything else, and nothing happens
     * when that activity is finishing. With swipe true the dialog is shown through
     * PopUpVisibilityOld, otherwise with a plain show().
     */
    public void show(boolean swipe) {
        if (!((Activity) context).isFinishing()) {

            // The no-title feature has to be requested before setContentView, which is why a
            // dialog that already has content is replaced by a new one before show runs again.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_referred);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(true);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            }

            RemoteConfigHelper remoteConfigHelper = new RemoteConfigHelper();
            String reward = remoteConfigHelper.getReferrerReward(context);

            //message
            TextViewCustom messageTxt = dialog.findViewById(R.id.message_txt);
            messageTxt.setText(context.getResources().getString(R.string.dialog_refer_earn_message, reward));

            //ok button
            LinearLayout btnOK = dialog.findViewById(R.id.ok_btn);
            ReferralHelper referralHelper = new ReferralHelper();
            // Runs on every show, before the user taps anything.
            referralHelper.markReferred(context);
            new ClickBinder(btnOK, true).bind(new ClickBinder.ClickCallback() {
                @Override
                public boolean onClick(View view) {
                    // OK and cancel both end in onConfirm, so callers see one outcome either way.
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
                    if (holder != null && holder.callback != null) {
                        holder.callback.onConfirm();
                    }
                }
            });

            if (swipe) {
                PopUpVisibilityOld visibilityOld = new PopUpVisibilityOld();
                visibilityOld.show(true, dialog);
            } else {
                dialog.show();
            }
        }
    }

    private ReferHolder getOrCreateHolder() {
        if (this.holder != null) return this.holder;
        this.holder = new ReferHolder();
        return this.holder;
    }

    public void setCallback(ReferCallback callback) {
        getOrCreateHolder().callback = callback;
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public DismissListener createDismissListener() {
        return () -> {
            if (dialog != null && dialog.isShowing())
                ReferDialog.this.dismiss();

            // Skipped when the activity is finishing, so the old dialog is closed but not rebuilt.
            if (!((Activity) context).isFinishing()) {
                dialog = new Dialog(context);
                show(false);
            }
        };
    }
}
