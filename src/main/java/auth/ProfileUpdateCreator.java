/*
 * Reads a ProfileInfo from a SafeParcelable Parcel, with strings under ids 2 and 3 and booleans
 * under ids 4 and 5. Id 1 is not read, so it is skipped like any unknown id.
 */
package auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ProfileUpdateCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int b = SafeParcelReader.validateObjectHeader(parcel);
        String str = null;
        String str2 = null;
        boolean z = false;
        boolean z2 = false;
        while (parcel.dataPosition() < b) {
            int q = SafeParcelReader.readHeader(parcel);
            int k = SafeParcelReader.getFieldId(q);
            if (k == 2) {
                str = SafeParcelReader.createString(parcel, q);
            } else if (k == 3) {
                str2 = SafeParcelReader.createString(parcel, q);
            } else if (k == 4) {
                z = SafeParcelReader.readBoolean(parcel, q);
            } else if (k != 5) {
                SafeParcelReader.skipUnknownField(parcel, q);
            } else {
                z2 = SafeParcelReader.readBoolean(parcel, q);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, b);
        // The booleans stay false when ids 4 or 5 are absent.
        return new ProfileInfo(str, str2, z, z2);
    }

    @Override
    public final Object[] newArray(int i) {
        return new ProfileInfo[i];
    }
}
