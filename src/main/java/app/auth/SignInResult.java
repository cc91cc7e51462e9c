/*
 * AuthResult that bundles a FirebaseUserImpl with a ProviderInfo, returned as the additional user
 * info, and with the user's ProviderUserData. It is built in one of two ways: from a user,
 * deriving the other two parts, or from already-read parts by SignInResultCreator.
 * SignInResultCreator's field ids 1 to 3 match writeToParcel.
 */
package app.auth;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import java.util.List;

import auth.AuthResult;
import auth.AuthResultData;
import auth.ProviderUserData;

public final class SignInResult implements AuthResult {
    public static final Parcelable.Creator<SignInResult> CREATOR = new SignInResultCreator();
    public FirebaseUserImpl user;
    public ProviderInfo additionalInfo;
    public ProviderUserData metadata;

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        // With writeNull set to false, any null part is left out and comes back null when read.
        SafeParcelWriter.writeParcelable(parcel, 1, this.user, flags, false);
        SafeParcelWriter.writeParcelable(parcel, 2, this.additionalInfo, flags, false);
        SafeParcelWriter.writeParcelable(parcel, 3, this.metadata, flags, false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }

    @Override
    public final int describeContents() {
        // 0 declares no file descriptors among the contents.
        return 0;
    }

    /**
     * The loop keeps overwriting, so the last provider entry with non-empty raw user info wins. If
     * there is none, the ProviderInfo carries only the MFA flag.
     */
    public SignInResult(FirebaseUserImpl firebaseUserImpl) {
        // A null user throws here, before any provider info is read.
        this.user = Preconditions.checkNotNull(firebaseUserImpl);
        List<UserInfo> list = firebaseUserImpl.getProviderUsers();
        this.additionalInfo = null;
        for (int i = 0; i < list.size(); i++) {
            // isEmpty treats null and "" alike. Example: entries firebase with "", google.com with
            // non-empty raw info and password with null give a ProviderInfo for google.com.
            if (!TextUtils.isEmpty(list.get(i).getRawUserInfo())) {
                this.additionalInfo = new ProviderInfo(list.get(i).getProviderId(), list.get(i).getRawUserInfo(), firebaseUserImpl.isMfaEnabled());
            }
        }
        if (this.additionalInfo == null) {
            this.additionalInfo = new ProviderInfo(firebaseUserImpl.isMfaEnabled());
        }
        this.metadata = firebaseUserImpl.getUserMetadata();
    }

    /**
     * No null checks are made, so SignInResultCreator passes on whatever the parcel held.
     */
    public SignInResult(FirebaseUserImpl firebaseUserImpl, ProviderInfo providerInfo, ProviderUserData providerUserData) {
        this.user = firebaseUserImpl;
        this.additionalInfo = providerInfo;
        this.metadata = providerUserData;
    }

    @Override
    public final FirebaseUserImpl getUser() {
        return this.user;
    }

    @Override
    public final AuthResultData getAdditionalUserInfo() {
        return this.additionalInfo;
    }
}
