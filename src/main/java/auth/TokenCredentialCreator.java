/*
 * Parcelable.Creator that rebuilds a GithubCredential from one string field: it scans to the
 * object end, keeps field 1 and skips all other ids.
 */
package auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class TokenCredentialCreator implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int i) {
        // The array element type matches the GithubCredential that createFromParcel returns.
        return new GithubCredential[i];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // Null if field 1 never appears; a later duplicate of field 1 overwrites an earlier one.
        String token = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            if (SafeParcelReader.getFieldId(header) != 1) {
                SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                token = SafeParcelReader.createString(parcel, header);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new GithubCredential(token);
    }
}
