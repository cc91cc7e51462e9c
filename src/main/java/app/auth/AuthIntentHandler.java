/*
 * Runs one pending federated sign-in, link or reauthentication at a time through a lazily created
 * singleton. registerAuthReceiver registers an AuthReceiver on LocalBroadcastManager for the
 * auth-intent action and sets pending. It refuses while another flow is already pending. The three
 * static assertion methods turn an intent's serialized request into a credential and start the
 * matching FirebaseAuth or FirebaseUser call. Their success and failure listeners complete the
 * caller's TaskCompletionSource and then call unregisterReceiver, which clears pending and the
 * stored receiver so a new flow can register.
 */
package app.auth;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import api.IdpRequest;
import auth.AuthCredential;
import auth.AuthResult;
import auth.ProviderUserData;

public final class AuthIntentHandler {
    /**
     * Set only by registerAuthReceiver and cleared only by unregisterReceiver; while it is true,
     * further registrations are refused.
     */
    public boolean pending = false;
    /**
     * Created by getInstance; unregisterReceiver reads it directly, so getInstance must have run
     * before any listener fires.
     */
    public static AuthIntentHandler instance;
    /**
     * The receiver last passed to setReceiver, kept so that unregisterReceiver can remove it.
     */
    public BroadcastReceiver receiver;

    public static AuthIntentHandler getInstance() {
        if (instance == null) {
            instance = new AuthIntentHandler();
        }
        return instance;
    }

    public static void signInWithAssertion(AuthIntentHandler authIntentHandler, Intent intent, TaskCompletionSource completionSource, FirebaseAuth firebaseAuth, Context context) {
        firebaseAuth.signInWithCredential(buildVerifyRequest(intent)).addOnSuccessListener(new SignInSuccessListener(authIntentHandler, completionSource, context)).addOnFailureListener(new SignInFailureListener(authIntentHandler, completionSource, context));
    }

    public static void linkWithAssertion(AuthIntentHandler authIntentHandler, Intent intent, TaskCompletionSource completionSource, FirebaseUser user, Context context) {
        user.linkWithCredential(buildVerifyRequest(intent)).addOnSuccessListener(new LinkSuccessListener(authIntentHandler, completionSource, context)).addOnFailureListener(new LinkFailureListener(authIntentHandler, completionSource, context));
    }

    public static void reauthenticateWithAssertion(AuthIntentHandler authIntentHandler, Intent intent, TaskCompletionSource completionSource, FirebaseUser user, Context context) {
        user.reauthenticate(buildVerifyRequest(intent)).addOnSuccessListener(new ReauthSuccessListener(authIntentHandler, completionSource, context)).addOnFailureListener(new ReauthFailureListener(authIntentHandler, completionSource, context));
    }

    /**
     * Clears pending before unregistering, then nulls the receiver, so a second call finds the
     * receiver null and skips the unregister step.
     */
    public static void unregisterReceiver(Context context) {
        AuthIntentHandler authIntentHandler = instance;
        AuthIntentHandler authIntentHandler2 = instance;
        authIntentHandler.pending = false;
        if (authIntentHandler2.receiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(instance.receiver);
        }
        instance.receiver = null;
    }

    /**
     * Reads the request from the intent extra, sets its returnSecureToken flag to true, and wraps
     * it through ProviderUserData.fromRequest.
     */
    public static final AuthCredential buildVerifyRequest(Intent intent) {
        Preconditions.checkNotNull(intent);
        IdpRequest cursor = SafeParcelableSerializer.deserializeFromIntentExtra(intent, "com.google.firebase.auth.internal.VERIFY_ASSERTION_REQUEST", IdpRequest.CREATOR);
        cursor.setReturnSecureToken(true);
        return ProviderUserData.fromRequest(cursor);
    }

    /**
     * Example: the first call registers and returns true; a second call made before
     * unregisterReceiver registers nothing and returns false.
     */
    public final boolean registerAuthReceiver(Activity activity, TaskCompletionSource<AuthResult> completionSource, FirebaseAuth firebaseAuth, FirebaseUser user) {
        if (!this.pending) {
            setReceiver(activity, new AuthReceiver(this, activity, completionSource, firebaseAuth, user));
            this.pending = true;
            return true;
        }
        return false;
    }

    public final void setReceiver(Activity activity, BroadcastReceiver broadcastReceiver) {
        // Stored before registering so that unregisterReceiver can find it; this method does not
        // check pending itself.
        this.receiver = broadcastReceiver;
        LocalBroadcastManager.getInstance(activity).registerReceiver(broadcastReceiver, new IntentFilter("com.google.firebase.auth.ACTION_RECEIVE_FIREBASE_AUTH_INTENT"));
    }
}
