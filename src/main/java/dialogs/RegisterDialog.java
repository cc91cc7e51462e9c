/*
 * Two-button dialog whose left and right buttons each report their own choice to a
 * RegisterCallback and then report onDismiss, while a cancel reports only onDismiss. The callback
 * lives in a holder created on the first setCallback, so before that the buttons just close the
 * dialog. createDismissListener gives a listener that closes a showing dialog and builds and shows
 * a new one unless the activity is finishing.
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
import com.norvotix.turkish.R;

public class RegisterDialog {
    private Context context;
    private Dialog dialog;
    /**
     * Null until setCallback runs, and each handler checks it and its callback before calling.
     */
    private RegisterHolder holder;

    public interface RegisterCallback {
        boolean onLeftClick();

        boolean onRightClick();

        /**
         * The boolean results of all three methods are ignored by this class.
         */
        boolean onDismiss();
    }

    public static class RegisterHolder {
        private RegisterCallback callback;
    }

    public RegisterDialog(final Context context) {
        this.context = context;
        dialog = new Dialog(context);
    }

    /**
     * Context must be an Activity, because it is cast at once, and a finishing activity makes this
     * a no-op. showDialog true shows through PopUpVisibilityOld, and false uses a plain show().
     */
    public void show(boolean showDialog) {
        if (!((Activity) context).isFinishing()) {

            // Window features have to be requested before setContentView, so show may run only
            // once per Dialog instance, and the dismiss listener swaps in a new one first.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_register_layout);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(true);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            }

            LinearLayout buttonLeft = dialog.findViewById(R.id.left_btn);
            LinearLayout buttonRight = dialog.findViewById(R.id.right_btn);

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (holder != null && holder.callback != null)
                        holder.callback.onDismiss();
                }
            });

            new ClickBinder(buttonLeft, true).bind(new ClickBinder.ClickCallback() {
                @Override
                public boolean onClick(View clickedView) {

                    if (holder != null && holder.callback != null) {
                        holder.callback.onLeftClick();
                        // A tap calls the choice first and onDismiss second, and the dialog is
                        // hidden only after both return.
                        holder.callback.onDismiss();
                    }
                    PopUpVisibilityOld visibilityOld = new PopUpVisibilityOld();
                    visibilityOld.show(false, dialog);
                    return false;
                }
            });

            new ClickBinder(buttonRight, true).bind(new ClickBinder.ClickCallback() {
                @Override
                public boolean onClick(View clickedView) {
                    if (holder != null && holder.callback != null) {
                        holder.callback.onRightClick();
                        holder.callback.onDismiss();
                    }
                    PopUpVisibilityOld visibilityOld = new PopUpVisibilityOld();
                    // Hidden the same way as after the left button, through PopUpVisibilityOld
                    // with false.
                    visibilityOld.show(false,dialog);
                    return false;
                }
            });

            if (showDialog) {
                PopUpVisibilityOld visibilityOld = new PopUpVisibilityOld();
                visibilityOld.show(true, dialog);
            } else {
                dialog.show();
            }
        }
    }

    private RegisterHolder getOrCreateHolder() {
        if (this.holder != null) return this.holder;
        this.holder = new RegisterHolder();
        return this.holder;
    }

    public void setCallback(RegisterCallback callback){
        getOrCreateHolder().callback= callback;
    }

    public void dismiss(){
        dialog.dismiss();
    }

    public DismissListener createDismissListener(){
       return () -> {
            if (dialog != null && dialog.isShowing())
                dismiss();

            if (!((Activity) context).isFinishing()) {
                dialog = new Dialog(context);
                show(false);
            }
        };
    }
}
