/*
 * Receives the forced ID-token refresh from requestEmailVerification and, on success, posts a
 * VerifyEmailRequest with that token. Unlike the change-email flow, all verification requests
 * share one static queue that is never stopped. fromSignUp is read by VerifyEmailSuccessListener
 * to pick dialog type 3 or 1. A failed token task hides progress and shows the generic toast.
 */
package app.signin;

import com.google.firebase.auth.GetTokenResult;

import android.content.Context;

import com.norvotix.turkish.R;

import java.lang.ref.WeakReference;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import com.android.volley.RequestQueue;

import app.util.AppUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.Volley;
final class EmailVerifyCallback implements OnCompleteListener<GetTokenResult> {

    final BaseSignInActivity signInActivity;
    final WeakReference contextRef;
    final boolean fromSignUp;
    final String requestBody;

    /**
     * Created on first use and kept for the life of the process. Being static, it is shared by
     * every instance of this callback.
     */
    private static RequestQueue sharedQueue;

    private static synchronized RequestQueue queueFor(Context context) {
        if (sharedQueue == null) {
            // Built on the application context, so the shared queue does not keep the activity
            // that first created it.
            sharedQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return sharedQueue;
    }

    EmailVerifyCallback(BaseSignInActivity signInActivity, WeakReference contextRef, boolean fromSignUp, String requestBody) {
        this.signInActivity = signInActivity;
        this.contextRef = contextRef;
        this.fromSignUp = fromSignUp;
        this.requestBody = requestBody;
    }

    @Override
    public void onComplete(Task<GetTokenResult> task) {

        if (task.isSuccessful()) {

            Request recoverRequest = new VerifyEmailRequest(this, 1, AppUtils.serverUrl("auth.functions.base.url", "https://auth-functions.example/Register_Auth_Action/verifyEmail"), new VerifyEmailSuccessListener(this), new VerifyEmailErrorListener(this), task);

            if (contextRef.get() != null) {

                RequestQueue queue = queueFor((Context) contextRef.get());

                int socketTimeout = 30000;

                DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0F);

                recoverRequest.setRetryPolicy(policy);

                // Without a referenced activity the request is built but never queued, so no reply
                // or toast follows.
                queue.add(recoverRequest);
            }

        } else {

            signInActivity.hideProgress();

            AppUtils.showToast((Context) contextRef.get(), signInActivity.getResources().getString(R.string.promo_code_result_unexpected_error_code));
        }
    }
}
