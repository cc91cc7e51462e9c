package app.auth;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.firebase.auth.FirebaseAuth;

import wd.do__2;

/**
 * Singleton that allows one pending auth flow at a time by holding a single broadcast receiver.
 */
public final class AuthIntentHandler {
    public boolean pending = false;
    public static AuthIntentHandler instance;
    public BroadcastReceiver receiver;

    public static AuthIntentHandler getInstance() {
        if (instance == null) {
            instance = new AuthIntentHandler();
        }
        return instance;
    }

    /**
     * Each of these three attaches listeners that complete the source and then call
     * unregisterReceiver, whatever the outcome.
     */
    public static void signInWithAssertion(AuthIntentHandler authIntentHandler, Intent intent, pe.m_2 completionSource, FirebaseAuth firebaseAuth, Context context) {
        firebaseAuth.l(buildVerifyRequest(intent)).j(new SignInSuccessListener(authIntentHandler, completionSource, context)).g(new SignInFailureListener(authIntentHandler, completionSource, context));
    }

    public static void linkWithAssertion(AuthIntentHandler authIntentHandler, Intent intent, pe.m_2 completionSource, ah.u_2 user, Context context) {
        user.K2(buildVerifyRequest(intent)).j(new LinkSuccessListener(authIntentHandler, completionSource, context)).g(new LinkFailureListener(authIntentHandler, completionSource, context));
    }

    public static void reauthenticateWithAssertion(AuthIntentHandler authIntentHandler, Intent intent, pe.m_2 completionSource, ah.u_2 user, Context context) {
        user.L2(buildVerifyRequest(intent)).j(new ReauthSuccessListener(authIntentHandler, completionSource, context)).g(new ReauthFailureListener(authIntentHandler, completionSource, context));
    }

    /**
     * Requires instance to exist. Every success and failure listener calls this, and it is the
     * only place pending returns to false.
     */
    public static void unregisterReceiver(Context context) {
        AuthIntentHandler authIntentHandler = instance;
        AuthIntentHandler authIntentHandler2 = instance;
        authIntentHandler.pending = false;
        if (authIntentHandler2.receiver != null) {
            z1.a_2.b(context).e(instance.receiver);
        }
        instance.receiver = null;
    }

    /**
     * Reads the request from the intent extra, sets its D2 flag to true, and wraps it through
     * ah.y0_2.C2.
     */
    public static final ah.d_2 buildVerifyRequest(Intent intent) {
        com.google.android.gms.common.internal.j_2.k(intent);
        do__2 cursor = fd.e_2.b(intent, "com.google.firebase.auth.internal.VERIFY_ASSERTION_REQUEST", do__2.CREATOR);
        cursor.D2(true);
        return ah.y0_2.C2(cursor);
    }

    /**
     * While a flow is pending this returns false and registers nothing. Otherwise it registers a
     * new receiver and marks the flow pending.
     */
    public final boolean registerAuthReceiver(Activity activity, pe.m_2<ah.e_2> completionSource, FirebaseAuth firebaseAuth, ah.u_2 user) {
        if (!this.pending) {
            setReceiver(activity, new AuthReceiver(this, activity, completionSource, firebaseAuth, user));
            this.pending = true;
            return true;
        }
        return false;
    }

    /**
     * Keeps the receiver so unregisterReceiver can remove it, and listens only for the auth intent
     * action.
     */
    public final void setReceiver(Activity activity, BroadcastReceiver broadcastReceiver) {
        this.receiver = broadcastReceiver;
        z1.a_2.b(activity).c(broadcastReceiver, new IntentFilter("com.google.firebase.auth.ACTION_RECEIVE_FIREBASE_AUTH_INTENT"));
    }
}
