/*
 * Parcelable snapshot of an account: uid, email, display name, photo URL, verified and anonymous
 * flags, provider id, token, an int version and tenant id. The first seven fields are final, while
 * token, version and tenantId can be reassigned after construction. writeToParcel writes all ten
 * in constructor order as ids 1 to 10, for AccountInfoCreator to read back.
 */
package auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public class UserRecord extends AbstractSafeParcelable {
    public static final Parcelable.Creator<UserRecord> CREATOR = new AccountInfoCreator();
    public final String uid;
    public final String email;
    public final String displayName;
    public final String photoUrl;
    public final boolean emailVerified;
    public final String providerId;
    public final boolean anonymous;
    /**
     * Unlike the final fields above, these three can be replaced after construction.
     */
    public String token;
    public int version;
    public String tenantId;

    /**
     * Stores every argument as given with no checks, so any string may be null.
     */
    public UserRecord(
            String uid,
            String email,
            String displayName,
            String photoUrl,
            boolean emailVerified,
            String providerId,
            boolean anonymous,
            String token,
            int version,
            String tenantId) {
        this.uid = uid;
        this.email = email;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
        this.emailVerified = emailVerified;
        this.providerId = providerId;
        this.anonymous = anonymous;
        this.token = token;
        this.version = version;
        this.tenantId = tenantId;
    }

    public boolean isAnonymous() {
        return this.anonymous;
    }

    public boolean isEmailVerified() {
        return this.emailVerified;
    }

    public String getProviderId() {
        return this.providerId;
    }

    public String getPhotoUrl() {
        return this.photoUrl;
    }

    public String getEmail() {
        return this.email;
    }

    public String getUid() {
        return this.uid;
    }

    public final int getVersion() {
        return this.version;
    }

    public final String getTenantId() {
        return this.tenantId;
    }

    public final String getDisplayName() {
        return this.displayName;
    }

    public final String getToken() {
        return this.token;
    }

    /**
     * Strings are written with writeNull false, so a null string is left out of the parcel rather
     * than written as a null entry.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int headerStart = SafeParcelWriter.beginObjectHeader(parcel);
        // Uid, email, photo URL, verified flag, provider id and anonymous flag are read through
        // overridable getters, so a subclass override changes what gets parcelled; the other
        // fields are read directly.
        SafeParcelWriter.writeString(parcel, 1, getUid(), false);
        SafeParcelWriter.writeString(parcel, 2, getEmail(), false);
        SafeParcelWriter.writeString(parcel, 3, this.displayName, false);
        SafeParcelWriter.writeString(parcel, 4, getPhotoUrl(), false);
        SafeParcelWriter.writeBoolean(parcel, 5, isEmailVerified());
        SafeParcelWriter.writeString(parcel, 6, getProviderId(), false);
        SafeParcelWriter.writeBoolean(parcel, 7, isAnonymous());
        SafeParcelWriter.writeString(parcel, 8, this.token, false);
        // The version is always written, including 0.
        SafeParcelWriter.writeInt(parcel, 9, this.version);
        SafeParcelWriter.writeString(parcel, 10, this.tenantId, false);
        SafeParcelWriter.finishObjectHeader(parcel, headerStart);
    }
}
