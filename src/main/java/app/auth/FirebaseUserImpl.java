/*
 * Holds a user's token response, primary info, per-provider infos and ids, app name, version,
 * metadata and MFA data. It writes them with SafeParcelWriter for FirebaseUserCreator to read
 * back. Identity getters delegate to primaryInfo and token getters to tokenResponse, while
 * getTenantId and isAnonymous parse the access token's claims through TokenResultFactory. The
 * app-based constructor must get a non-empty provider list, because copyWithProviders needs an
 * entry to pick as primaryInfo. hasSingleProvider is a cached value that isAnonymous computes
 * lazily and that writeToParcel stores.
 */
package app.auth;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.FirebaseUserMetadata;

import api.TokenResponse;
import auth.JsonUserInfo;
import auth.ProviderIdentity;
import auth.ProviderUserData;
import auth.UserInfoListHolder;

/**
 * Parcelable user built either from provider entries via copyWithProviders or from a parcel. The
 * "firebase" entry becomes the primary info, and all other entries contribute provider ids.
 */
public final class FirebaseUserImpl extends FirebaseUser {
    /**
     * Registered parcel reader; FirebaseUserCreator must read the same field ids that
     * writeToParcel writes.
     */
    public static final Parcelable.Creator<FirebaseUserImpl> CREATOR = new FirebaseUserCreator();
    public TokenResponse tokenResponse;
    /**
     * The entry whose provider id is "firebase", or else the first entry. getUid, getEmail,
     * getDisplayName, getPhotoUrl, getProviderId and isEmailVerified all read it.
     */
    public UserInfo primaryInfo;
    /**
     * Only the name is kept; getFirebaseApp looks the app up by this name on each call.
     */
    public final String appName;
    public String className;
    /**
     * Every entry passed to copyWithProviders, including the primary one.
     */
    public List<UserInfo> providerUserInfos;
    /**
     * Provider ids of the non-"firebase" entries only.
     */
    public List<String> providerIds;
    public String version;
    /**
     * Null means not yet computed; once false it stays false, because isAnonymous recomputes only
     * when it is null or true.
     */
    public Boolean hasSingleProvider;
    public UserMetadata multiFactor;
    public boolean mfaEnabled;
    public ProviderUserData userMetadata;
    /**
     * Null when setUserInfos received a null or empty list.
     */
    public ProviderInfoList providerData;

    @Override
    public final Uri getPhotoUrl() {
        return this.primaryInfo.getPhotoUrl();
    }

    @Override
    public final String getDisplayName() {
        return this.primaryInfo.getDisplayName();
    }

    public final FirebaseUserImpl setVersion(String str) {
        this.version = str;
        return this;
    }

    /**
     * Returns null when there is no token response or it has no access token. It also returns null
     * when the "firebase" claim is missing or has no tenant.
     */
    @Override
    public final String getTenantId() {
        // tenant taken from the "firebase" claims of the token
        TokenResponse response = this.tokenResponse;
        if (response != null && response.getAccessToken() != null) {
            // Claims are parsed anew on each call, and a parse error yields an empty map, so the
            // lookup gives null. Example: claims whose "firebase" entry maps "tenant" to "t1"
            // return "t1".
            Map map = (Map) TokenResultFactory.parseTokenResult(this.tokenResponse.getAccessToken()).getClaims().get("firebase");
            if (map != null) {
                return (String) map.get("tenant");
            }
        }
        return null;
    }

    @Override
    public final String getUid() {
        return this.primaryInfo.getUid();
    }

    public final FirebaseUserMetadata getMultiFactor() {
        return this.multiFactor;
    }

    @Override
    public final FirebaseApp getFirebaseApp() {
        // FirebaseApp.getInstance throws IllegalStateException when no app with that name exists.
        return FirebaseApp.getInstance(this.appName);
    }

    /**
     * Requires tokenResponse to be set, as getAccessToken does.
     */
    @Override
    public final String getRefreshToken() {
        return this.tokenResponse.getRefreshToken();
    }

    /**
     * isAnonymous also runs during writeToParcel, so the parcel stores the computed value.
     */
    @Override
    public final boolean isAnonymous() {
        String provider;
        Boolean bool = this.hasSingleProvider;
        // recomputed unless already known to be false: at most one provider and no custom-token sign-in
        if (bool == null || bool.booleanValue()) {
            TokenResponse response = this.tokenResponse;
            if (response != null) {
                provider = TokenResultFactory.parseTokenResult(response.getAccessToken()).getSignInProvider();
            } else {
                // An empty provider never equals "custom", so without a token only the provider
                // count decides.
                provider = "";
            }
            // Example: two provider infos give false; one info with sign-in provider "password"
            // gives true; one info with "custom" gives false. A false result is cached for good.
            this.hasSingleProvider = Boolean.valueOf(this.providerUserInfos.size() <= 1 && (provider == null || !provider.equals("custom")));
        }
        return this.hasSingleProvider.booleanValue();
    }

    @Override
    public final List<? extends ProviderIdentity> getProviders() {
        return this.providerUserInfos;
    }

    @Override
    public final boolean isEmailVerified() {
        return this.primaryInfo.isVerified();
    }

    public final List<UserInfo> getProviderUsers() {
        return this.providerUserInfos;
    }

    @Override
    public final String getProviderId() {
        return this.primaryInfo.getProviderId();
    }

    @Override
    public final String getEmail() {
        return this.primaryInfo.getEmail();
    }

    @Override
    public final UserInfoListHolder getMetadata() {
        // A new UserInfoListHolderImpl wrapping this user is created on each call.
        return new UserInfoListHolderImpl(this);
    }

    @Override
    public final TokenResponse getTokenResponse() {
        return this.tokenResponse;
    }

    @Override
    public final List<String> getProviderIds() {
        return this.providerIds;
    }

    public final ProviderUserData getUserMetadata() {
        return this.userMetadata;
    }

    @Override
    public final String getAccessToken() {
        return this.tokenResponse.getAccessToken();
    }

    @Override
    public final void setTokenResponse(TokenResponse tokenResponse) {
        // checkNotNull throws on null, so the token can be replaced here but not cleared.
        this.tokenResponse = Preconditions.checkNotNull(tokenResponse);
    }

    public final void setUserMetadata(ProviderUserData userMetadata) {
        this.userMetadata = userMetadata;
    }

    public final void setMfaEnabled(boolean mfaEnabled) {
        this.mfaEnabled = mfaEnabled;
    }

    public final void setMultiFactor(UserMetadata userMetadata) {
        this.multiFactor = userMetadata;
    }

    /**
     * Pins the flag to false, so isAnonymous returns false from then on.
     */
    public final FirebaseUserImpl disableProviderCheck() {
        this.hasSingleProvider = Boolean.FALSE;
        return this;
    }

    public final List<JsonUserInfo> getProviderDataList() {
        ProviderInfoList providerInfoList = this.providerData;
        // Without providerData a fresh empty list is returned each time, so additions to it are
        // not kept.
        return providerInfoList != null ? providerInfoList.getUserInfos() : new ArrayList();
    }

    /**
     * Keeps only auth.ProviderInfo (phone) entries. Null or empty input sets providerData to null. A list holding no
     * such entries gives an empty, non-null holder.
     */
    @Override
    public final void setUserInfos(List<JsonUserInfo> list) {
        Parcelable.Creator<ProviderInfoList> creator = ProviderInfoList.CREATOR;
        ProviderInfoList providerInfoList;
        if (!(list == null || list.isEmpty())) {
            ArrayList arrayList = new ArrayList();
            for (JsonUserInfo info : list) {
                // Fully qualified because this package has its own ProviderInfo class, which
                // SignInResult uses.
                if (info instanceof auth.ProviderInfo) {
                    arrayList.add((auth.ProviderInfo) info);
                }
            }
            providerInfoList = new ProviderInfoList(arrayList);
        } else {
            providerInfoList = null;
        }
        this.providerData = providerInfoList;
    }

    /**
     * Ids 1 to 12 must match FirebaseUserCreator. Field 8 is written from isAnonymous(), not from the raw
     * field.
     */
    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // beginObjectHeader returns the header position, and finishObjectHeader fills in the
        // object's size there once all fields are written.
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        // With writeNull set to false, a null value is left out of the parcel entirely and the
        // reader leaves that field null.
        SafeParcelWriter.writeParcelable(parcel, 1, this.tokenResponse, flags, false);
        SafeParcelWriter.writeParcelable(parcel, 2, this.primaryInfo, flags, false);
        SafeParcelWriter.writeString(parcel, 3, this.appName, false);
        SafeParcelWriter.writeString(parcel, 4, this.className, false);
        SafeParcelWriter.writeTypedList(parcel, 5, this.providerUserInfos, false);
        SafeParcelWriter.writeStringList(parcel, 6, this.providerIds, false);
        SafeParcelWriter.writeString(parcel, 7, this.version, false);
        SafeParcelWriter.writeBooleanObject(parcel, 8, isAnonymous(), false);
        SafeParcelWriter.writeParcelable(parcel, 9, this.multiFactor, flags, false);
        // Written unconditionally, since a primitive boolean has no null case.
        SafeParcelWriter.writeBoolean(parcel, 10, this.mfaEnabled);
        SafeParcelWriter.writeParcelable(parcel, 11, this.userMetadata, flags, false);
        SafeParcelWriter.writeParcelable(parcel, 12, this.providerData, flags, false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }

    /**
     * Sets a fixed class name and version "2". copyWithProviders then fills the provider lists and the primary
     * info.
     */
    public FirebaseUserImpl(FirebaseApp firebaseApp, List<? extends ProviderIdentity> list) {
        Preconditions.checkNotNull(firebaseApp);
        this.appName = firebaseApp.getName();
        this.className = "com.google.firebase.auth.internal.DefaultFirebaseUser";
        this.version = "2";
        // With an empty list, copyWithProviders finds no entry and get(0) throws
        // IndexOutOfBoundsException.
        this.copyWithProviders(list);
    }

    public FirebaseUserImpl(TokenResponse tokenResponse, UserInfo userInfo, String str, String str2, List<UserInfo> list, List<String> list2, String str3, Boolean bool, UserMetadata userMetadata, boolean mfaEnabled, ProviderUserData providerUserData, ProviderInfoList providerInfoList) {
        this.tokenResponse = tokenResponse;
        this.primaryInfo = userInfo;
        this.appName = str;
        this.className = str2;
        this.providerUserInfos = list;
        this.providerIds = list2;
        this.version = str3;
        this.hasSingleProvider = bool;
        this.multiFactor = userMetadata;
        this.mfaEnabled = mfaEnabled;
        this.userMetadata = providerUserData;
        this.providerData = providerInfoList;
    }

    @Override
    public final FirebaseUser copyWithProviders(List<? extends ProviderIdentity> list) {
        Preconditions.checkNotNull(list);
        // Both lists are replaced, not appended to, and each starts with the input size as its
        // capacity.
        this.providerUserInfos = new ArrayList<>(list.size());
        this.providerIds = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            ProviderIdentity info = list.get(i);
            if (info.getProviderId().equals("firebase")) {
                // Each entry is cast to UserInfo, so any other ProviderIdentity type throws
                // ClassCastException.
                this.primaryInfo = (UserInfo) info;
            } else {
                // Example: entries with ids firebase, google.com and password give providerIds
                // [google.com, password], three providerUserInfos and the firebase entry as
                // primaryInfo.
                this.providerIds.add(info.getProviderId());
            }
            this.providerUserInfos.add((UserInfo) info);
        }
        if (this.primaryInfo == null) {
            // Example: a single google.com entry becomes the primaryInfo when no primaryInfo is
            // already set.
            this.primaryInfo = this.providerUserInfos.get(0);
        }
        return this;
    }

    @Override
    public final FirebaseUser copy() {
        // Returns this same instance after pinning the provider flag to false; no new object is
        // made.
        return disableProviderCheck();
    }

    public final boolean isMfaEnabled() {
        return this.mfaEnabled;
    }
}
