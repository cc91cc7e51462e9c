/*
 * When the password-reset info dialog closes, calls dismissResetPassword with the email stored in
 * the success listener.
 */
package app.signin;

import dialogs.InfoDialog;

final class ResetPasswordDialogListener implements InfoDialog.InfoListener {

    private final ResetPasswordSuccessListener listener;

    ResetPasswordDialogListener(ResetPasswordSuccessListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDismiss() {
        listener.signInActivity.dismissResetPassword(listener.email);
    }
}
