/*
 * Passes the verification reply to showErrorCodeDialog while the activity is referenced: type 3
 * when fromSignUp is true, type 1 otherwise.
 */
package app.signin;

import android.content.Context;

import com.android.volley.Response;

final class VerifyEmailSuccessListener implements Response.Listener<String> {

    private final EmailVerifyCallback callback;

    VerifyEmailSuccessListener(EmailVerifyCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(String response) {

        if (callback.contextRef.get() != null) {

            callback.signInActivity.hideProgress();

            callback.signInActivity.showErrorCodeDialog((Context) callback.contextRef.get(), response, callback.fromSignUp ? 3 : 1);
        }
    }
}
