/*
 * Shows a share-and-earn offer whose message carries the remote-config referrer reward, with a top
 * and a bottom button wired to a ShareEarnCallback. The top button calls onFirstAction, while the
 * bottom button and a cancel both call onSecondAction. The dialog is always shown through
 * PopUpVisibilityOld. createDismissListener closes a showing dialog and rebuilds a new one the
 * same way unless the activity is finishing.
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

import app.util.ClickBinder;
import com.norvotix.turkish.R;
import com.norvotix.utils.RemoteConfigHelper;

public class ShareEarnDialog {

    //region Field

    private final Context context;
    /**
     * Not final because createDismissListener swaps in a new Dialog before calling show again.
     */
    private Dialog dialog;
    /**
     * Stays null until setCallbacks runs, and every handler checks it before calling.
     */
    private ShareEarnHolder holder;

    //endregion Field

    //region Constructor

    public ShareEarnDialog(Context context) {
        this.context = context;
        dialog = new Dialog(context);
    }

    //endregion Constructor

    //region Base Private Methods

    private void dismiss() {
        dialog.dismiss();
    }

    private ShareEarnHolder getOrCreateHolder() {
        if (holder != null) return holder;
        holder = new ShareEarnHolder();
        return holder;
    }

    //endregion Base Private Methods

    //region Public Methods

    public DismissListener createDismissListener() {
        return () -> {
            if (dialog != null && dialog.isShowing())
                dismiss();

            if (!((Activity) context).isFinishing()) {
                // A new Dialog is needed since show requests a window feature, which Android only
                // allows before content is set.
                dialog = new Dialog(context);
                show();
            }
        };
    }

    /**
     * One object fills both slots, so the top and bottom handlers reach the same callback.
     */
    public void setCallbacks(ShareEarnCallback callbacks) {
        getOrCreateHolder().topCallback = callbacks;
        getOrCreateHolder().bottomCallback = callbacks;
    }

    /**
     * Requires an Activity context and is a no-op while it is finishing. Unlike the other dialogs
     * here it takes no flag and always shows through PopUpVisibilityOld with true.
     */
    public void show() {
        if (!((Activity) context).isFinishing()) {

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_share_earn_layout);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(true);

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling counts as the second action, the same outcome as the bottom
                    // button.
                    if (holder != null && holder.bottomCallback != null)
                        holder.bottomCallback.onSecondAction();
                }
            });

            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            }

            String reward= new RemoteConfigHelper().getReferrerReward(context);

            TextView tvMessage = dialog.findViewById(R.id.messageTxt);
            // The same reward string fills both placeholders of the message.
            tvMessage.setText(context.getResources().getString(R.string.dialog_share_earn_message,
                    reward,
                    reward));

            LinearLayout buttonTop = dialog.findViewById(R.id.buttonTop);
            LinearLayout buttonBottom = dialog.findViewById(R.id.buttonBottom);

            new ClickBinder(buttonTop, true).bind(new ClickBinder.ClickCallback() {
                @Override
                public boolean onClick(View clickedView) {
                    PopUpVisibilityOld visibilityOld = new PopUpVisibilityOld();
                    // The dialog is hidden before the callback runs, the reverse of the order in
                    // the other dialogs here.
                    visibilityOld.show(false, dialog);

                    if (holder != null && holder.topCallback != null)
                        holder.topCallback.onFirstAction();

                    return false;
                }
            });

            new ClickBinder(buttonBottom, true).bind(new ClickBinder.ClickCallback() {
                @Override
                public boolean onClick(View clickedView) {
                    PopUpVisibilityOld visibilityOld = new PopUpVisibilityOld();
                    visibilityOld.show(false, dialog);
                    if (holder != null && holder.bottomCallback != null)
                        holder.bottomCallback.onSecondAction();

                    return false;
                }
            });

            PopUpVisibilityOld visibilityOld = new PopUpVisibilityOld();
            // Called last, after every listener is bound, so no tap can reach the dialog before
            // its handlers exist.
            visibilityOld.show(true, dialog);
        }
    }

    //endregion Public Methods

    //region Inner

    public interface ShareEarnCallback {
        boolean onFirstAction();

        boolean onSecondAction();
    }

    public static class ShareEarnHolder {
        private ShareEarnCallback topCallback;
        private ShareEarnCallback bottomCallback;
    }

    //endregion Inner
}
