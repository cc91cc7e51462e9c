package app.signin;

import android.content.Context;

import com.norvotix.turkish.R;

import s3.o_2;
import s3.t_2;

import app.util.AppUtils;

/**
 * Any network error hides progress and shows the generic toast.
 */
final class ChangeEmailErrorListener implements o_2.a_2 {

    private final ChangeEmailCallback callback;

    ChangeEmailErrorListener(ChangeEmailCallback callback) {
        this.callback = callback;
    }

    @Override
    public void a(t_2 error) {
        // There is no reference check before the toast.
        callback.signInActivity.hideProgress();
        AppUtils.showToast((Context) callback.contextRef.get(), callback.signInActivity.getResources().getString(R.string.promo_code_result_unexpected_error_code));
    }
}
