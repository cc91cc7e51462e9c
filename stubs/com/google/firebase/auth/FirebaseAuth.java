/*
 * Stand-in for com.google.firebase.auth.FirebaseAuth (firebase-auth), which no registry serves.
 * No sign-in service is rebuilt: accounts are kept on this device (internal.AccountStore), so
 * registering, signing in with the right password, refusing a wrong password or an unknown e-mail
 * (with the message texts BaseSignInActivity matches), the signed-in user, its id token, profile
 * update, reload and delete all take their paths. The user, result and callbacks are the project's
 * own copy of this client's model (app.auth, auth). Google, Play Games, Facebook and the web
 * providers (Microsoft, Yahoo, Apple) answer as unavailable.
 */
package com.google.firebase.auth;

import android.app.Activity;
import android.util.Patterns;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.internal.AccountStore;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import api.TokenResponse;
import app.auth.FirebaseUserImpl;
import app.auth.SignInResult;
import app.auth.TokenResultFactory;
import app.auth.UserInfo;
import app.auth.UserMetadata;
import auth.AuthCredential;
import auth.AuthCredentialBase;
import auth.AuthResult;
import auth.AuthStateCallback;
import auth.CredentialFactory;
import auth.EmailAuthCredential;
import auth.EmailCredential;
import auth.LinkAccountCallback;
import auth.ProfileInfo;
import auth.SignInCallback;
import auth.User;
import callback.TokenResultCallback;

public class FirebaseAuth {
    private static final Map<String, FirebaseAuth> instances = new HashMap<>();
    /** Status code of a missing account; the project's callbacks sign out on it. */
    private static final int USER_NOT_FOUND = 17011;

    private final FirebaseApp app;
    private final AccountStore store;
    private FirebaseUser currentUser;

    /**
     * Restores the account that was signed in when the app last ran.
     */
    public FirebaseAuth(FirebaseApp app) {
        this.app = app;
        this.store = new AccountStore(app);
        JSONObject account = store.findByUid(store.getSignedInUid());
        if (account != null) {
            currentUser = toUser(account, false);
            currentUser.setTokenResponse(newToken(account));
        }
    }

    public static FirebaseAuth getInstance() {
        return getInstance(FirebaseApp.getInstance());
    }

    public static synchronized FirebaseAuth getInstance(FirebaseApp app) {
        FirebaseAuth auth = instances.get(app.getName());
        if (auth == null) {
            auth = new FirebaseAuth(app);
            instances.put(app.getName(), auth);
        }
        return auth;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public String getUid() {
        return currentUser != null ? currentUser.getUid() : null;
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (email == null || !Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()) {
            return Tasks.forException(new AuthCredentialBase("ERROR_INVALID_EMAIL", "The email address is badly formatted."));
        }
        if (password == null || password.length() < 6) {
            return Tasks.forException(new AuthCredentialBase("ERROR_WEAK_PASSWORD", "The given password is too weak, please choose a stronger password."));
        }
        if (store.findByEmail(email) != null) {
            return Tasks.forException(new AuthCredentialBase("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account."));
        }
        return signIn(store.create(email, password), true);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        return signInWithCredential(CredentialFactory.createCredential(email, password));
    }

    /**
     * Only e-mail and password credentials can be checked here; any other provider is unavailable.
     */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String email;
        String password;
        if (credential instanceof EmailCredential) {
            email = ((EmailCredential) credential).getEmail();
            password = ((EmailCredential) credential).getPassword();
        } else if (credential instanceof EmailAuthCredential && ((EmailAuthCredential) credential).getPassword() != null) {
            email = ((EmailAuthCredential) credential).getEmail();
            password = ((EmailAuthCredential) credential).getPassword();
        } else {
            return Tasks.forException(unavailable());
        }
        JSONObject account = store.findByEmail(email);
        Exception error = checkPassword(account, password);
        return error != null ? Tasks.forException(error) : signIn(account, false);
    }

    /**
     * Each call here makes and signs in a new anonymous account, whereas Firebase returns the
     * anonymous user that is already signed in rather than creating another.
     */
    public Task<AuthResult> signInAnonymously() {
        return signIn(store.create(null, null), true);
    }

    /**
     * No web sign-in is ever pending here.
     */
    public Task<AuthResult> getPendingAuthResult() {
        return null;
    }

    public Task<AuthResult> startActivityForSignInWithProvider(Activity activity, OAuthProvider provider) {
        return Tasks.forException(unavailable());
    }

    public void signOut() {
        currentUser = null;
        store.setSignedInUid(null);
    }

    /**
     * Gives the user its new tokens and makes it the current user; persist keeps it signed in
     * for the next run. There are no listeners to notify here.
     */
    public static void updateCurrentUser(FirebaseAuth auth, User user, TokenResponse response, boolean persist, boolean notify) {
        user.setTokenResponse(response);
        auth.currentUser = (FirebaseUser) user;
        if (persist) {
            auth.store.setSignedInUid(user.getUid());
        }
    }

    public void updateCurrentUser(User user, TokenResponse response, boolean persist) {
        updateCurrentUser(this, user, response, persist, true);
    }

    /**
     * The account is removed at once in this stub, whereas Firebase refuses the deletion with
     * ERROR_REQUIRES_RECENT_LOGIN when the user's last sign-in is not recent.
     */
    public Task<Void> deleteUser(User user) {
        JSONObject account = store.findByUid(user.getUid());
        AuthStateCallback callback = new AuthStateCallback(this, user);
        if (account == null) {
            callback.onFailure(new Status(USER_NOT_FOUND));
            return Tasks.forException(userNotFound());
        }
        store.remove(account);
        callback.onSuccess();
        return Tasks.forResult(null);
    }

    /**
     * A new token when forced or when the old one has run out.
     */
    public Task<GetTokenResult> getIdToken(User user, boolean forceRefresh) {
        JSONObject account = store.findByUid(user.getUid());
        if (account == null) {
            new SignInCallback(this).onFailure(new Status(USER_NOT_FOUND));
            return Tasks.forException(userNotFound());
        }
        TokenResponse token = user.getTokenResponse();
        if (forceRefresh || token == null || token.isExpired()) {
            token = newToken(account);
            user.setTokenResponse(token);
        }
        return Tasks.forResult(TokenResultFactory.parseTokenResult(token.getAccessToken()));
    }

    /**
     * Every credential fails here, e-mail and password included, whereas Firebase links such a
     * credential, for instance to turn an anonymous account into a permanent one.
     */
    public Task<AuthResult> linkWithCredential(User user, AuthCredential credential) {
        return Tasks.forException(unavailable());
    }

    public Task<AuthResult> reauthenticate(User user, AuthCredential credential) {
        if (!(credential instanceof EmailCredential)) {
            return Tasks.forException(unavailable());
        }
        JSONObject account = store.findByEmail(((EmailCredential) credential).getEmail());
        if (account != null && !account.optString("uid").equals(user.getUid())) {
            return Tasks.forException(new AuthCredentialBase("ERROR_USER_MISMATCH", "The supplied credentials do not correspond to the previously signed in user."));
        }
        Exception error = checkPassword(account, ((EmailCredential) credential).getPassword());
        if (error != null) {
            return Tasks.forException(error);
        }
        new LinkAccountCallback(this).onTokenReceived(newToken(account), user);
        return Tasks.forResult(new SignInResult((FirebaseUserImpl) user));
    }

    /**
     * No e-mail is sent from this device; the user's tokens are renewed as after a real send.
     */
    public Task<Void> sendEmailVerification(User user, TokenResultCallback callback) {
        JSONObject account = store.findByUid(user.getUid());
        if (account == null) {
            callback.onFailure(new Status(USER_NOT_FOUND));
            return Tasks.forException(userNotFound());
        }
        callback.onTokenReceived(newToken(account), user);
        return Tasks.forResult(null);
    }

    /**
     * Stores the new name and photo on the account and updates the user in place.
     */
    public Task<Void> updateProfile(User user, ProfileInfo request) {
        JSONObject account = store.findByUid(user.getUid());
        if (account == null) {
            return Tasks.forException(userNotFound());
        }
        try {
            if (request.isDisplayNameDeleted()) {
                account.remove("displayName");
            } else if (request.getDisplayName() != null) {
                account.put("displayName", request.getDisplayName());
            }
            if (request.isPhotoUriDeleted()) {
                account.remove("photoUrl");
            } else if (request.getPhotoUrl() != null) {
                account.put("photoUrl", request.getPhotoUrl());
            }
        } catch (JSONException e) {
            return Tasks.forException(e);
        }
        store.save(account);
        user.copyWithProviders(providerInfos(account));
        return Tasks.forResult(null);
    }

    /**
     * Reads the account again; a deleted account signs the user out.
     */
    public Task<Void> reload(User user) {
        JSONObject account = store.findByUid(user.getUid());
        if (account == null) {
            new SignInCallback(this).onFailure(new Status(USER_NOT_FOUND));
            return Tasks.forException(userNotFound());
        }
        user.copyWithProviders(providerInfos(account));
        return Tasks.forResult(null);
    }

    private Task<AuthResult> signIn(JSONObject account, boolean isNewUser) {
        try {
            account.put("lastSignInAt", System.currentTimeMillis());
        } catch (JSONException ignored) {
        }
        store.save(account);
        FirebaseUserImpl user = toUser(account, isNewUser);
        new SignInCallback(this).onTokenReceived(newToken(account), user);
        return Tasks.forResult(new SignInResult(user));
    }

    private Exception checkPassword(JSONObject account, String password) {
        if (account == null) {
            return userNotFound();
        }
        if (!store.checkPassword(account, password)) {
            return new AuthCredentialBase("ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password.");
        }
        return null;
    }

    private FirebaseUserImpl toUser(JSONObject account, boolean isNewUser) {
        FirebaseUserImpl user = new FirebaseUserImpl(app, providerInfos(account));
        user.setMultiFactor(new UserMetadata(account.optLong("lastSignInAt"), account.optLong("createdAt")));
        user.setMfaEnabled(isNewUser);
        return user;
    }

    /**
     * The user's own "firebase" entry, plus a "password" entry for an account with an e-mail.
     */
    private static List<UserInfo> providerInfos(JSONObject account) {
        String uid = account.optString("uid");
        String email = account.has("email") ? account.optString("email") : null;
        String photoUrl = account.has("photoUrl") ? account.optString("photoUrl") : null;
        String displayName = account.has("displayName") ? account.optString("displayName") : null;
        boolean verified = account.optBoolean("emailVerified");
        List<UserInfo> infos = new ArrayList<>();
        infos.add(new UserInfo(uid, "firebase", email, photoUrl, displayName, null, verified, null));
        if (email != null) {
            infos.add(new UserInfo(email, "password", email, photoUrl, displayName, null, verified, null));
        }
        return infos;
    }

    private static TokenResponse newToken(JSONObject account) {
        long now = System.currentTimeMillis();
        return new TokenResponse(AccountStore.randomString(40), AccountStore.newIdToken(account, now), 3600, now);
    }

    private static Exception userNotFound() {
        return new AuthCredentialBase("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier. The user may have been deleted.");
    }

    private static Exception unavailable() {
        return new AuthCredentialBase("ERROR_API_NOT_AVAILABLE", "The API that you are calling is not available on devices without Google Play Services.");
    }
}
