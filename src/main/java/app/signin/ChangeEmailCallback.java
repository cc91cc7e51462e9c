/*
 * Receives the forced ID-token refresh started by sendChangeEmailRequest. When the token is ready,
 * it builds a ChangeEmailRequest that POSTs the stored JSON body with that token as a bearer
 * header. The success and error listeners read this callback's package-visible fields to reach the
 * activity and the new email. Each request gets its own queue, stopped when it finishes. A failed
 * token task hides progress and shows the generic toast.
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
public final class ChangeEmailCallback implements OnCompleteListener<GetTokenResult> {

    final BaseSignInActivity signInActivity;
    /**
     * Weak reference to the activity; the request is queued only while it still holds a value.
     */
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
    public void onComplete(Task<GetTokenResult> task) {
        if (task.isSuccessful()) {
            // The token task is passed in so getHeaders can read the token when Volley sends the
            // request.
            Request recoverRequest = new ChangeEmailRequest(this, 1, AppUtils.serverUrl("auth.functions.base.url", "https://auth-functions.example/Register_Auth_Action/changeEmail"), new ChangeEmailSuccessListener(this), new ChangeEmailErrorListener(this), task);
            if (contextRef.get() != null) {
                final RequestQueue queue = Volley.newRequestQueue((Context) contextRef.get());
                queue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
                    @Override
                    public void onRequestFinished(Request<Object> request) {
                        queue.stop();
                    }
                });
                // 30 s timeout with one retry and multiplier 1.0, the same policy as the password
                // reset request.
                int socketTimeout = 30000;
                DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0F);
                recoverRequest.setRetryPolicy(policy);
                queue.add(recoverRequest);
            }
        } else {
            signInActivity.hideProgress();
            AppUtils.showToast((Context) contextRef.get(), signInActivity.getResources().getString(R.string.promo_code_result_unexpected_error_code));
        }
    }
}
