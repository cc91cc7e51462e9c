package app.auth;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import auth.ProviderIdentity;

/**
 * One provider's view of the user. The "firebase" entry is the user's own record, the others are
 * the linked providers (e.g. "password").
 */
public final class UserInfo extends AbstractSafeParcelable implements ProviderIdentity {
    public static final Parcelable.Creator<UserInfo> CREATOR = new UserInfoCreator();
    public final String uid;
    public final String providerId;
    public final String email;
    public final String photoUrl;
    public final String displayName;
    public final String phoneNumber;
    public final boolean emailVerified;
    public final String rawUserInfo;

    /**
     * Argument order is not the parcel's id order; UserInfoCreator maps between them.
     */
    public UserInfo(String uid, String providerId, String email, String photoUrl, String displayName, String phoneNumber, boolean emailVerified, String rawUserInfo) {
        this.uid = uid;
        this.providerId = providerId;
        this.email = email;
        this.photoUrl = photoUrl;
        this.displayName = displayName;
        this.phoneNumber = phoneNumber;
        this.emailVerified = emailVerified;
        this.rawUserInfo = rawUserInfo;
    }

    @Override
    public final String getUid() {
        return this.uid;
    }

    @Override
    public final String getProviderId() {
        return this.providerId;
    }

    public final String getDisplayName() {
        return this.displayName;
    }

    public final String getEmail() {
        return this.email;
    }

    /**
     * Null when no photo URL is set.
     */
    public final Uri getPhotoUrl() {
        return TextUtils.isEmpty(this.photoUrl) ? null : Uri.parse(this.photoUrl);
    }

    @Override
    public final boolean isVerified() {
        return this.emailVerified;
    }

    /**
     * The provider's profile as JSON text, or null.
     */
    public final String getRawUserInfo() {
        return this.rawUserInfo;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // Ids must match UserInfoCreator: 3 is the display name and 5 the email.
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeString(parcel, 1, this.uid, false);
        SafeParcelWriter.writeString(parcel, 2, this.providerId, false);
        SafeParcelWriter.writeString(parcel, 3, this.displayName, false);
        SafeParcelWriter.writeString(parcel, 4, this.photoUrl, false);
        SafeParcelWriter.writeString(parcel, 5, this.email, false);
        SafeParcelWriter.writeString(parcel, 6, this.phoneNumber, false);
        SafeParcelWriter.writeBoolean(parcel, 7, this.emailVerified);
        SafeParcelWriter.writeString(parcel, 8, this.rawUserInfo, false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }
}
