package app.auth;

import android.content.Context;

/**
 * Passes the link error on, then unregisters the shared receiver and clears the pending flag.
 */
public final class LinkFailureListener implements pe.g_2 {
    public final pe.m_2 callback;
    public final Context context;

    @Override
    public final void d(Exception e) {
        this.callback.b(e);
        AuthIntentHandler.unregisterReceiver(this.context);
    }

    public LinkFailureListener(AuthIntentHandler authIntentHandler, pe.m_2 completionSource, Context context) {
        this.callback = completionSource;
        this.context = context;
    }
}
