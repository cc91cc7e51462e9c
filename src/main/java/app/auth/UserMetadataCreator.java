/*
 * Rebuilds a UserMetadata from a safe-parcel by reading two long fields by id and skipping any
 * others.
 */
package app.auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class UserMetadataCreator implements Parcelable.Creator<UserMetadata> {
    @Override
    public final UserMetadata createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // A field missing from the parcel leaves its time at 0.
        long lastSignInTimestamp = 0;
        long creationTimestamp = 0;
        // Id 1 is the last sign-in and id 2 the creation time, as UserMetadata writes them.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId == 1) {
                lastSignInTimestamp = SafeParcelReader.readLong(parcel, header);
            } else if (fieldId == 2) {
                creationTimestamp = SafeParcelReader.readLong(parcel, header);
            } else {
                SafeParcelReader.skipUnknownField(parcel, header);
            }
        }
        // Checks that reading stopped exactly at the object's end.
        SafeParcelReader.ensureAtEnd(parcel, end);
        // The constructor takes the last sign-in first and the creation time second.
        return new UserMetadata(lastSignInTimestamp, creationTimestamp);
    }

    @Override
    public final UserMetadata[] newArray(int size) {
        return new UserMetadata[size];
    }
}
