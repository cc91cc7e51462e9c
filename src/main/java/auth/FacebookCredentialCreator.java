/*
 * Reads a FacebookAuthCredential back from a safe parcel: it scans fields up to the object end,
 * keeps field 1 as the token and skips every other id.
 */
package auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class FacebookCredentialCreator implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int i) {
        return new FacebookAuthCredential[i];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // Stays null if field 1 never appears, which makes the constructor throw.
        String token = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            // If field 1 appears twice, the later value overwrites the earlier one.
            if (SafeParcelReader.getFieldId(header) != 1) {
                SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                token = SafeParcelReader.createString(parcel, header);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new FacebookAuthCredential(token);
    }
}
