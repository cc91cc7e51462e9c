/*
 * Describes a profile change: a display name and a photo URL, each with a flag that marks it for
 * deletion. The Builder collects values and turns a null argument into a deletion flag. build()
 * converts the photo Uri to a string for the constructor, which parses it back into photoUri.
 * Parcelling writes fields 2 to 5; photoUri is not written because the constructor derives it from
 * photoUrl.
 */
package auth;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public class ProfileInfo extends AbstractSafeParcelable {
    public static final Parcelable.Creator<ProfileInfo> CREATOR = new ProfileUpdateCreator();
    public String displayName;
    public Uri photoUri;
    public String photoUrl;
    public boolean displayNameDeleted;
    public boolean photoUriDeleted;

    public ProfileInfo(
            String displayName,
            String photoUrl,
            boolean displayNameDeleted,
            boolean photoUriDeleted) {
        this.displayName = displayName;
        this.photoUrl = photoUrl;
        this.displayNameDeleted = displayNameDeleted;
        this.photoUriDeleted = photoUriDeleted;
        // Null or empty photoUrl gives a null photoUri, otherwise Uri.parse; the two agree only at
        // construction, since both fields are public.
        this.photoUri = TextUtils.isEmpty(photoUrl) ? null : Uri.parse(photoUrl);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // Ids start at 2, so a reader must map ids 2 to 5. The display name goes through the
        // overridable getter.
        int headerStart = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeString(parcel, 2, getDisplayName(), false);
        SafeParcelWriter.writeString(parcel, 3, this.photoUrl, false);
        SafeParcelWriter.writeBoolean(parcel, 4, this.displayNameDeleted);
        SafeParcelWriter.writeBoolean(parcel, 5, this.photoUriDeleted);
        SafeParcelWriter.finishObjectHeader(parcel, headerStart);
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public Uri getPhotoUri() {
        return this.photoUri;
    }

    public final boolean isDisplayNameDeleted() {
        return this.displayNameDeleted;
    }

    public final String getPhotoUrl() {
        return this.photoUrl;
    }

    public final boolean isPhotoUriDeleted() {
        return this.photoUriDeleted;
    }

    /**
     * All fields start null or false, so build() with no setter calls yields an empty ProfileInfo
     * with both deletion flags false.
     */
    public static class Builder {
        public String displayName;
        public Uri photoUri;
        public boolean displayNameDeleted;
        public boolean photoUriDeleted;

        /**
         * A null photoUri gives a null URL, which the constructor turns back into a null photoUri.
         */
        public ProfileInfo build() {
            Uri uri = this.photoUri;
            return new ProfileInfo(this.displayName, uri == null ? null : uri.toString(),
                    this.displayNameDeleted, this.photoUriDeleted);
        }

        // A null name marks the display name for deletion
        public Builder setDisplayName(String displayName) {
            // Null does not clear a name set earlier. Example: setDisplayName("A") then
            // setDisplayName(null) builds name "A" with displayNameDeleted true.
            if (displayName == null) {
                this.displayNameDeleted = true;
            } else {
                this.displayName = displayName;
            }
            return this;
        }

        // A null URI marks the photo for deletion
        public Builder setPhotoUri(Uri uri) {
            // A Uri set earlier likewise survives a later null, and a non-null call never resets
            // the flag to false.
            if (uri == null) {
                this.photoUriDeleted = true;
            } else {
                this.photoUri = uri;
            }
            return this;
        }
    }
}
