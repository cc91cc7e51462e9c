package app.signin;

import auth.w_2;

import android.content.Context;

import com.norvotix.turkish.R;

import java.lang.ref.WeakReference;

import pe.f_2;
import pe.l_2;

import s3.n_2;

import app.util.AppUtils;

/**
 * Same shape as EmailVerifyCallback, but it sends the change-email request and also keeps the new
 * email for the success listener.
 */
public final class ChangeEmailCallback implements f_2<w_2> {

    final BaseSignInActivity signInActivity;
    final WeakReference contextRef;
    final String newEmail;
    final String requestBody;

    public ChangeEmailCallback(BaseSignInActivity signInActivity, WeakReference contextRef, String newEmail, String requestBody) {
        this.signInActivity = signInActivity;
        this.contextRef = contextRef;
        this.newEmail = newEmail;
        this.requestBody = requestBody;
    }

    @Override
    public void a(l_2<w_2> task) {
        // The request is built only after D2(true) has completed, because its header needs that
        // task.
        if (task.t()) {
            s3.m_2 recoverRequest = new ChangeEmailRequest(this, 1, "https://auth-functions.example/Register_Auth_Action/changeEmail", new ChangeEmailSuccessListener(this), new ChangeEmailErrorListener(this), task);
            // When the activity is gone, the request is never sent.
            if (contextRef.get() != null) {
                n_2 queue = t3.o_2.a((Context) contextRef.get());
                int socketTimeout = 0;
                s3.e_2 policy = new s3.e_2(socketTimeout, 1, 1.0F);
                recoverRequest.V(policy);
                queue.a(recoverRequest);
            }
        } else {
            // Any failure of D2(true) ends with the generic error toast.
            signInActivity.hideProgress();
            AppUtils.showToast((Context) contextRef.get(), signInActivity.getResources().getString(R.string.promo_code_result_unexpected_error_code));
        }
    }
}
