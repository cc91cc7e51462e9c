package app.signin;

import android.content.Context;

import s3.o_2;

/**
 * Forwards the reply string as a result code to showErrorCodeDialog.
 */
final class VerifyEmailSuccessListener implements o_2.b_2<String> {

    private final EmailVerifyCallback callback;

    VerifyEmailSuccessListener(EmailVerifyCallback callback) {
        this.callback = callback;
    }

    @Override
    public void a(String response) {

        if (callback.contextRef.get() != null) {

            callback.signInActivity.hideProgress();

            // fromSignUp true gives type 3, and false gives type 1. The two types behave
            // differently on dismissal.
            callback.signInActivity.showErrorCodeDialog((Context) callback.contextRef.get(), response, callback.fromSignUp ? 3 : 1);
        }
    }
}
