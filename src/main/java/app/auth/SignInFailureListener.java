package app.auth;

import android.content.Context;

/**
 * Hands the error on first, then unregisters the shared receiver and clears the pending flag so a
 * new flow can start.
 */
public final class SignInFailureListener implements pe.g_2 {
    public final pe.m_2 callback;
    public final Context context;

    @Override
    public final void d(Exception e) {
        this.callback.b(e);
        AuthIntentHandler.unregisterReceiver(this.context);
    }

    public SignInFailureListener(AuthIntentHandler authIntentHandler, pe.m_2 completionSource, Context context) {
        this.callback = completionSource;
        this.context = context;
    }
}
