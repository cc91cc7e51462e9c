package app.auth;

import android.content.Context;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.TaskCompletionSource;

import auth.AuthResult;
/**
 * Casts the result to AuthResult and hands it on. Then it unregisters the shared receiver and clears
 * the pending flag.
 */
public final class SignInSuccessListener implements OnSuccessListener {
    public final TaskCompletionSource callback;
    public final Context context;

    @Override
    public final void onSuccess(Object obj) {
        AuthResult authResult = (AuthResult) obj;
        this.callback.setResult(authResult);
        AuthIntentHandler.unregisterReceiver(this.context);
    }

    public SignInSuccessListener(AuthIntentHandler authIntentHandler, TaskCompletionSource completionSource, Context context) {
        this.callback = completionSource;
        this.context = context;
    }
}
