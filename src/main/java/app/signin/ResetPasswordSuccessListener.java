/*
 * Handles the password-reset reply while the activity is still referenced, after hiding progress.
 * "100" shows an info dialog whose closing removes the reset fragment and posts an event. "101"
 * and "103" show their own toasts, and any other reply, including "105", shows the generic toast.
 */
package app.signin;

import android.content.Context;

import com.norvotix.turkish.R;

import dialogs.InfoDialog;

import java.lang.ref.WeakReference;

import com.android.volley.Response;

import app.util.AppUtils;

public final class ResetPasswordSuccessListener implements Response.Listener<String> {

    final BaseSignInActivity signInActivity;
    final WeakReference contextRef;
    final String email;

    public ResetPasswordSuccessListener(BaseSignInActivity signInActivity, WeakReference contextRef, String email) {
        this.signInActivity = signInActivity;
        this.contextRef = contextRef;
        this.email = email;
    }

    @Override
    public void onResponse(String response) {
        if (contextRef.get() != null) {
            signInActivity.hideProgress();
            if (response.equalsIgnoreCase("100")) {
                InfoDialog dialogInfo = new InfoDialog();
                // The dismiss listener is set before showInfo, so closing the dialog always
                // reaches dismissResetPassword.
                dialogInfo.setListener(new ResetPasswordDialogListener(this));
                dialogInfo.showInfo(signInActivity, signInActivity.getString(R.string.password_forgot_title), signInActivity.getString(R.string.password_forgot_message));
            } else if (response.equalsIgnoreCase("101")) {
                AppUtils.showToast((Context) contextRef.get(), ((Context) contextRef.get()).getResources().getString(R.string.d_e_v_e_m1));
            } else if (response.equalsIgnoreCase("103")) {
                AppUtils.showToast((Context) contextRef.get(), ((Context) contextRef.get()).getResources().getString(R.string.d_e_v_e_m2));
            } else {
                AppUtils.showToast((Context) contextRef.get(), ((Context) contextRef.get()).getResources().getString(R.string.promo_code_result_unexpected_error_code));
            }
        }
    }
}
