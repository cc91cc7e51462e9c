package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.turkish.R;

/**
 * Base of the app's simple dialogs: a title, a message and one or two buttons
 * (dialog_simple_layout). While one is showing over a game, the game activity holds it as
 * currentDialog with dialogShowing set. onClosed runs whenever the dialog goes away.
 */
public abstract class BaseDialog {
    public Context context;
    public Dialog dialog;
    public Runnable onClosed;

    public BaseDialog(Context context) {
        this.context = context;
        this.dialog = new Dialog(context);
    }

    /**
     * Fills the dialog; a null negative text hides that button. Each button closes the dialog
     * after running its action (which may be null).
     */
    public final void build(String title, String message, String positive, String negative,
                            final Runnable onPositive, final Runnable onNegative) {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_simple_layout);

        ((TextView) dialog.findViewById(R.id.simpleDialogTitle)).setText(title);
        ((TextView) dialog.findViewById(R.id.simpleDialogMessage)).setText(message);

        Button positiveButton = dialog.findViewById(R.id.simpleDialogPositive);
        positiveButton.setText(positive);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onPositive != null) {
                    onPositive.run();
                }
                dismiss();
            }
        });

        Button negativeButton = dialog.findViewById(R.id.simpleDialogNegative);
        if (negative == null) {
            negativeButton.setVisibility(View.GONE);
        } else {
            negativeButton.setText(negative);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onNegative != null) {
                        onNegative.run();
                    }
                    dismiss();
                }
            });
        }
    }

    public void show() {
        show(true);
    }

    /**
     * animated fades the dialog in; otherwise it appears at once.
     */
    public void show(boolean animated) {
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // A dialog replaced by createDismissListener's rebuild no longer counts.
                if (d != dialog)
                    return;
                if (context instanceof AbstractActivity && ((AbstractActivity) context).currentDialog == BaseDialog.this) {
                    ((AbstractActivity) context).currentDialog = null;
                    ((AbstractActivity) context).dialogShowing = false;
                }
                if (onClosed != null) {
                    onClosed.run();
                }
            }
        });

        if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).currentDialog = this;
            ((AbstractActivity) context).dialogShowing = true;
        }

        if (animated) {
            new DialogVisibility().show(true, dialog);
        } else if (!(context instanceof Activity) || !((Activity) context).isFinishing()) {
            dialog.show();
        }
    }

    public void dismiss() {
        new DialogVisibility().show(false, dialog);
    }

    /**
     * For PromoDialogManager: closes the dialog and, unless the activity is finishing, builds it
     * again on a fresh Dialog and shows it without animation.
     */
    public DismissListener createDismissListener() {
        return () -> {
            Dialog old = dialog;
            dialog = new Dialog(context);
            if (old.isShowing()) {
                old.dismiss();
            }

            if (!(context instanceof Activity) || !((Activity) context).isFinishing()) {
                show(false);
            }
        };
    }
}
