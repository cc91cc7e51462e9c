/*
 * Reads a ProviderInfo from a SafeParcelable Parcel: strings under ids 1, 2 and 4 and a long under
 * id 3. Other ids are skipped, and the end offset is checked after the loop.
 */
package auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ProviderInfoCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int b = SafeParcelReader.validateObjectHeader(parcel);
        String str = null;
        String str2 = null;
        String str3 = null;
        // j stays 0 when id 3 is missing from the parcel.
        long j = 0;
        while (parcel.dataPosition() < b) {
            int q = SafeParcelReader.readHeader(parcel);
            int k = SafeParcelReader.getFieldId(q);
            if (k == 1) {
                str = SafeParcelReader.createString(parcel, q);
            } else if (k == 2) {
                str2 = SafeParcelReader.createString(parcel, q);
            } else if (k == 3) {
                j = SafeParcelReader.readLong(parcel, q);
            } else if (k != 4) {
                SafeParcelReader.skipUnknownField(parcel, q);
            } else {
                str3 = SafeParcelReader.createString(parcel, q);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, b);
        return new ProviderInfo(str, str2, j, str3);
    }

    @Override
    public final Object[] newArray(int i) {
        return new ProviderInfo[i];
    }
}
