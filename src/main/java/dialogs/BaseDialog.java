package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.norvotix.activities.baseGames.AbstractActivity;

/**
 * Base of the dialogs shown over a game. While one is showing, the game activity holds it as
 * currentDialog with dialogShowing set.
 */
public abstract class BaseDialog {
    public Context context;
    public Dialog dialog;

    public BaseDialog(Context context) {
        this.context = context;
        this.dialog = new Dialog(context);
    }

    public void show() {
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (context instanceof AbstractActivity && ((AbstractActivity) context).currentDialog == BaseDialog.this) {
                    ((AbstractActivity) context).currentDialog = null;
                    ((AbstractActivity) context).dialogShowing = false;
                }
            }
        });

        if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).currentDialog = this;
            ((AbstractActivity) context).dialogShowing = true;
        }
        new DialogVisibility().show(true, dialog);
    }

    public void dismiss() {
        new DialogVisibility().show(false, dialog);
    }
}
