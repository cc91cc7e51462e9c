package app.auth;

import android.content.Context;

/**
 * Casts the result to ah.e_2 and hands it on. Then it unregisters the shared receiver and clears
 * the pending flag.
 */
public final class SignInSuccessListener implements pe.h_2 {
    public final pe.m_2 callback;
    public final Context context;

    @Override
    public final void c(Object obj) {
        ah.e_2 authResult = (ah.e_2) obj;
        this.callback.c(authResult);
        AuthIntentHandler.unregisterReceiver(this.context);
    }

    public SignInSuccessListener(AuthIntentHandler authIntentHandler, pe.m_2 completionSource, Context context) {
        this.callback = completionSource;
        this.context = context;
    }
}
