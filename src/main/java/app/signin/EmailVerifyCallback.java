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
 * Runs after D2(true) on the current user. It sends the verify-email request, using the task from
 * D2(true) for its Authorization header.
 */
final class EmailVerifyCallback implements f_2<w_2> {

    final BaseSignInActivity signInActivity;
    /**
     * signInActivity is held strongly. contextRef is the activity's weak reference, and only the
     * reference is checked before any UI work.
     */
    final WeakReference contextRef;
    final boolean fromSignUp;
    final String requestBody;

    EmailVerifyCallback(BaseSignInActivity signInActivity, WeakReference contextRef, boolean fromSignUp, String requestBody) {
        this.signInActivity = signInActivity;
        this.contextRef = contextRef;
        this.fromSignUp = fromSignUp;
        this.requestBody = requestBody;
    }

    @Override
    public void a(l_2<w_2> task) {

        if (task.t()) {

            // The task is passed into the request so the bearer token is read from it when headers
            // are built.
            s3.m_2 recoverRequest = new VerifyEmailRequest(this, 1, "https://auth-functions.example/Register_Auth_Action/verifyEmail", new VerifyEmailSuccessListener(this), new VerifyEmailErrorListener(this), task);

            // When the activity is already gone, the request is never queued and progress is not
            // hidden.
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
