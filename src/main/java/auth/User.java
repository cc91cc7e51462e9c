/*
 * Defines an account as a SafeParcelable whose data comes from abstract accessors that subclasses
 * implement. Each concrete action looks up the FirebaseAuth instance for the user's own
 * FirebaseApp, passes this user and any argument, and returns the resulting Task unchanged.
 * getFirebaseApp must therefore return the app that owns the account before any action is called.
 */
package auth;

import android.net.Uri;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GetTokenResult;

import java.util.List;

import api.TokenResponse;
import com.google.firebase.FirebaseApp;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.tasks.Task;

public abstract class User extends AbstractSafeParcelable implements ProviderIdentity {

    public abstract String getAccessToken();
    public abstract List<? extends ProviderIdentity> getProviders();
    public abstract String getProviderId();
    public abstract String getEmail();
    public abstract String getUid2();
    public abstract Uri getPhotoUrl();
    public abstract boolean isEmailVerified();
    public abstract FirebaseApp getFirebaseApp();
    public abstract User copy();
    public abstract User copyWithProviders(List<? extends ProviderIdentity> providers);
    public abstract TokenResponse getTokenResponse();
    public abstract String getRefreshToken();
    public abstract List<String> getProviderIds();
    public abstract String getDisplayName();
    public abstract void setTokenResponse(TokenResponse tokenResponse);
    public abstract void setUserInfos(List<JsonUserInfo> userInfos);
    public abstract UserInfoListHolder getMetadata();

    public Task<Void> delete() {
        return FirebaseAuth.getInstance(getFirebaseApp()).deleteUser(this);
    }

    /**
     * forceRefresh is passed on unchanged; this method adds no caching of its own.
     */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return FirebaseAuth.getInstance(getFirebaseApp()).getIdToken(this, forceRefresh);
    }

    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        // A null credential throws here, before any FirebaseAuth lookup happens.
        Preconditions.checkNotNull(credential);
        return FirebaseAuth.getInstance(getFirebaseApp()).linkWithCredential(this, credential);
    }

    public Task<AuthResult> reauthenticate(AuthCredential credential) {
        // Same null check as linkWithCredential, made before the FirebaseAuth lookup.
        Preconditions.checkNotNull(credential);
        return FirebaseAuth.getInstance(getFirebaseApp()).reauthenticate(this, credential);
    }

    public Task<Void> sendEmailVerification() {
        // The instance is kept in a local because the ReauthCallback is built from the same
        // FirebaseAuth that sends the verification.
        FirebaseAuth fAth = FirebaseAuth.getInstance(getFirebaseApp());
        return fAth.sendEmailVerification(this, new ReauthCallback(fAth));
    }

    public Task<Void> updateProfile(ProfileInfo profileInfo) {
        Preconditions.checkNotNull(profileInfo);
        return FirebaseAuth.getInstance(getFirebaseApp()).updateProfile(this, profileInfo);
    }
}
