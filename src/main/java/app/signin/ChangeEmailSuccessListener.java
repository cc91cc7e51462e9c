/*
 * Handles the change-email reply when the activity is still referenced. "100" stores the new email
 * as the user's mail. Every reply, 100 included, then goes to showErrorCodeDialog with type 2.
 */
package app.signin;

import android.content.Context;

import com.android.volley.Response;

import app.util.AppPreferences;

final class ChangeEmailSuccessListener implements Response.Listener<String> {

    private final ChangeEmailCallback callback;

    ChangeEmailSuccessListener(ChangeEmailCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(String response) {
        if (callback.contextRef.get() != null) {
            callback.signInActivity.hideProgress();
            if (response.equalsIgnoreCase("100")) {
                // The mail is stored before the dialog, so it is already updated when the user
                // closes it.
                AppPreferences.setUserMail((Context) callback.contextRef.get(), callback.newEmail);
            }
            callback.signInActivity.showErrorCodeDialog((Context) callback.contextRef.get(), response, 2);
        }
    }
}
