/*
 * Failure callback for reauthenticateWithAssertion: it passes the exception to the caller's
 * TaskCompletionSource, then calls AuthIntentHandler.unregisterReceiver to clear pending and
 * remove the stored receiver.
 */
package app.auth;

import android.content.Context;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.TaskCompletionSource;
public final class ReauthFailureListener implements OnFailureListener {
    public final TaskCompletionSource callback;
    public final Context context;

    @Override
    public final void onFailure(Exception e) {
        this.callback.setException(e);
        AuthIntentHandler.unregisterReceiver(this.context);
    }

    public ReauthFailureListener(AuthIntentHandler authIntentHandler, TaskCompletionSource completionSource, Context context) {
        this.callback = completionSource;
        this.context = context;
    }
}
