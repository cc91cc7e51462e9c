/*
 * Asks for a name in a dialog that the constructor builds and shows straight away, so
 * setInitialText and setOnNameEnteredListener act on a dialog already open. The OK handler reads
 * the listener only when tapped.
 */
package favoriteui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.norvotix.turkish.R;

import dialogs.DialogVisibility;

/**
 * Asks for the name of a new or renamed favourite list. It opens when created; setInitialText
 * fills the field (null leaves it empty). OK with a non-empty name reports it to the listener.
 */
public class RenameDialog {
    public Context context;
    public Dialog dialog;
    public EditText nameEdit;
    public OnNameEnteredListener listener;

    public interface OnNameEnteredListener {
        void onNameEntered(String name);
    }

    public RenameDialog(Context context) {
        this.context = context;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_rename_layout);
        nameEdit = dialog.findViewById(R.id.renameDialogEdit);

        dialog.findViewById(R.id.renameDialogOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so a name of only spaces counts as empty and the dialog stays open.
                String name = nameEdit.getText().toString().trim();
                if (name.isEmpty())
                    return;
                new DialogVisibility().show(false, dialog);
                // Without a listener the dialog still closes and the name is dropped.
                if (listener != null) {
                    listener.onNameEntered(name);
                }
            }
        });
        dialog.findViewById(R.id.renameDialogCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DialogVisibility().show(false, dialog);
            }
        });

        new DialogVisibility().show(true, dialog);
    }

    public void setInitialText(String text) {
        nameEdit.setText(text != null ? text : "");
        // Puts the cursor after the text, e.g. at position 5 for "Verbs", so typing continues at
        // its end.
        nameEdit.setSelection(nameEdit.getText().length());
    }

    public void setOnNameEnteredListener(OnNameEnteredListener listener) {
        this.listener = listener;
    }
}
