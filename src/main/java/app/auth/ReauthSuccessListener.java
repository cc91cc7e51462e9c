package app.auth;

import android.content.Context;

/**
 * Casts the reauthentication result to ah.e_2 and hands it on, then unregisters the shared
 * receiver and clears pending.
 */
public final class ReauthSuccessListener implements pe.h_2 {
    public final pe.m_2 callback;
    public final Context context;

    @Override
    public final void c(Object obj) {
        ah.e_2 authResult = (ah.e_2) obj;
        this.callback.c(authResult);
        AuthIntentHandler.unregisterReceiver(this.context);
    }

    public ReauthSuccessListener(AuthIntentHandler authIntentHandler, pe.m_2 completionSource, Context context) {
        this.callback = completionSource;
        this.context = context;
    }
}
