/*
 * Shows a dialog from favourite_resources_locked_dialog with three tappable rows over an activity
 * that must also be a BaseActivity. The first row calls the listener's onSecondOption, then
 * dismisses and finishes the activity. The second row calls onFirstOption and only dismisses. The
 * third row and cancelling both dismiss and finish without telling the listener. showDialog sets
 * up the Dialog made in the constructor, so it can run only once per instance, because requesting
 * a window feature after content is set throws.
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

import com.norvotix.turkish.R;

import base.BaseActivity;

public class LockedDialog {
    public final Context       context;
    public       Dialog        dialog;
    public       ListenerHolder listenerHolder;

    public LockedDialog(Context context) {
        this.dialog = new Dialog(context);
        this.context = context;
    }

    /**
     * The context must be a BaseActivity, or the cast throws ClassCastException.
     */
    public final void finishActivity() {
        ((BaseActivity) context).finish();
    }

    public final void dismissDialog() {
        dialog.dismiss();
    }

    /**
     * Returns the holder, creating it on the first call; the result is never null.
     */
    public ListenerHolder getListener() {
        return (listenerHolder != null ? listenerHolder : (listenerHolder = new ListenerHolder()));
    }

    public void setListener(LockedDialogListener lockedDialogListener) {
        ListenerHolder.setListener(getListener(), lockedDialogListener);
    }

    public void showDialog(boolean isShow) {
        // Everything, the show included, is skipped for a finishing activity.
        if (!(((Activity) context).isFinishing())) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.favourite_resources_locked_dialog);
            // Taps outside do nothing, but the back key still cancels, and the cancel listener
            // below then finishes the activity.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(true);

            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            }

            // container 1
            LinearLayout firstOption = dialog.findViewById(R.id.favourite_container_1);
            firstOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if ((listenerHolder != null) && (ListenerHolder.getListener(listenerHolder) != null)) {
                        ListenerHolder.getListener(listenerHolder).onSecondOption();
                    }
                    // The listener runs before the dismiss and the finish. Its boolean result is
                    // ignored.
                    dismissDialog();
                    finishActivity();
                }
            });

            //container 2
            LinearLayout secondOption = dialog.findViewById(R.id.favourite_container_2);
            secondOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if ((listenerHolder != null) && (ListenerHolder.getListener(listenerHolder) != null)) {
                        ListenerHolder.getListener(listenerHolder).onFirstOption();
                    }
                    dismissDialog();
                }
            });

            //container 3
            LinearLayout thirdOption = dialog.findViewById(R.id.favourite_container_3);
            thirdOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissDialog();
                    finishActivity();
                }
            });

            // Cancelling takes the same exit as the third row: dismiss, then finish.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    dismissDialog();
                    finishActivity();
                }
            });

            // DialogShower adds the open/close animation and swallows BadTokenException; a direct
            // show does neither.
            if (isShow) {
                new DialogShower().show(true, dialog);
            } else {
                dialog.show();
            }
        }
    }

    public static class ListenerHolder {
        public LockedDialogListener listener;

        public static LockedDialogListener getListener(ListenerHolder listenerHolder) {
            return listenerHolder.listener;
        }

        public static LockedDialogListener setListener(ListenerHolder listenerHolder, LockedDialogListener listener) {
            listenerHolder.listener = listener;
            return listener;
        }
    }

    public interface LockedDialogListener {

        /**
         * This class ignores both return values.
         */
        boolean onFirstOption();

        boolean onSecondOption();
    }
}
