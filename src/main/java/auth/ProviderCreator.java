/*
 * Reads a TwitterAuthCredential from two string fields, ids 1 and 2, skipping any other id and
 * checking the end offset after the loop.
 */
package auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ProviderCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int b = SafeParcelReader.validateObjectHeader(parcel);
        String str = null;
        String str2 = null;
        while (parcel.dataPosition() < b) {
            int q = SafeParcelReader.readHeader(parcel);
            int k = SafeParcelReader.getFieldId(q);
            if (k == 1) {
                str = SafeParcelReader.createString(parcel, q);
            } else if (k != 2) {
                SafeParcelReader.skipUnknownField(parcel, q);
            } else {
                str2 = SafeParcelReader.createString(parcel, q);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, b);
        return new TwitterAuthCredential(str, str2);
    }

    @Override
    public final Object[] newArray(int i) {
        return new TwitterAuthCredential[i];
    }
}
