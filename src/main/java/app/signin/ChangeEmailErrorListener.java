/*
 * Reports any Volley error of the change-email request by hiding progress and showing the generic
 * toast through the callback's activity.
 */
package app.signin;

import android.content.Context;

import com.norvotix.turkish.R;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.util.AppUtils;

final class ChangeEmailErrorListener implements Response.ErrorListener {

    private final ChangeEmailCallback callback;

    ChangeEmailErrorListener(ChangeEmailCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        callback.signInActivity.hideProgress();
        AppUtils.showToast((Context) callback.contextRef.get(), callback.signInActivity.getResources().getString(R.string.promo_code_result_unexpected_error_code));
    }
}
