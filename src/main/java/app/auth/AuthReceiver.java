/*
 * Hands a web sign-in broadcast to one of three static AuthIntentHandler calls, picked by an exact
 * match on the operation extra. The receiver holds no changing state: the handler, activity,
 * completion source, FirebaseAuth and user are fixed at construction and passed through to
 * whichever call runs. The sign-in path gets the FirebaseAuth, while the link and reauthenticate
 * paths get the user instead.
 */
package app.auth;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import auth.AuthResult;
import errors.BaseException;

/**
 * Receives the result of a provider's web sign-in. The intent's operation extra says whether it
 * signs in, links or reauthenticates; the matching AuthIntentHandler call completes the source
 * and unregisters this receiver.
 */
public final class AuthReceiver extends BroadcastReceiver {
    public static final String EXTRA_OPERATION = "com.google.firebase.auth.internal.OPERATION";
    public final AuthIntentHandler handler;
    public final Activity activity;
    public final TaskCompletionSource<AuthResult> completionSource;
    public final FirebaseAuth firebaseAuth;
    public final FirebaseUser user;

    public AuthReceiver(AuthIntentHandler handler, Activity activity, TaskCompletionSource<AuthResult> completionSource, FirebaseAuth firebaseAuth, FirebaseUser user) {
        this.handler = handler;
        this.activity = activity;
        this.completionSource = completionSource;
        this.firebaseAuth = firebaseAuth;
        this.user = user;
    }

    /**
     * An intent without a known operation fails the source and unregisters at once.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        // A missing extra gives null here; the literals are compared with equals on their own
        // side, so null matches none of them and reaches the else branch.
        String operation = intent.getStringExtra(EXTRA_OPERATION);
        if ("com.google.firebase.auth.internal.NONGMSCORE_SIGN_IN".equals(operation)) {
            AuthIntentHandler.signInWithAssertion(this.handler, intent, this.completionSource, this.firebaseAuth, this.activity);
        } else if ("com.google.firebase.auth.internal.NONGMSCORE_LINK".equals(operation)) {
            AuthIntentHandler.linkWithAssertion(this.handler, intent, this.completionSource, this.user, this.activity);
        } else if ("com.google.firebase.auth.internal.NONGMSCORE_REAUTHENTICATE".equals(operation)) {
            AuthIntentHandler.reauthenticateWithAssertion(this.handler, intent, this.completionSource, this.user, this.activity);
        } else {
            // trySetException, unlike setException, does not throw if the source has already been
            // completed.
            this.completionSource.trySetException(new BaseException("The web operation was canceled by the user"));
            AuthIntentHandler.unregisterReceiver(this.activity);
        }
    }
}
