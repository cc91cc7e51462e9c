package app.signin;

import android.content.Context;

import com.norvotix.turkish.R;

import s3.o_2;
import s3.t_2;

import app.util.AppUtils;

/**
 * Any network error hides progress and shows the generic toast. There is no reference check here.
 */
final class VerifyEmailErrorListener implements o_2.a_2 {

    private final EmailVerifyCallback callback;

    VerifyEmailErrorListener(EmailVerifyCallback callback) {
        this.callback = callback;
    }

    @Override
    public void a(t_2 error) {

        // hideProgress does nothing on its own while the activity is finishing.
        callback.signInActivity.hideProgress();

        AppUtils.showToast((Context) callback.contextRef.get(), callback.signInActivity.getResources().getString(R.string.promo_code_result_unexpected_error_code));
    }
}
