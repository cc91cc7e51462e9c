/*
 * Reads a ForceResendingToken, which takes no values: every field found in the parcel is skipped
 * by its declared size, and ensureAtEnd still checks that the payload ends exactly at the header's
 * end offset.
 */
package auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class EmptyInfoCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int b = SafeParcelReader.validateObjectHeader(parcel);
        while (parcel.dataPosition() < b) {
            int q = SafeParcelReader.readHeader(parcel);
            SafeParcelReader.getFieldId(q);
            SafeParcelReader.skipUnknownField(parcel, q);
        }
        SafeParcelReader.ensureAtEnd(parcel, b);
        return new ForceResendingToken();
    }

    @Override
    public final Object[] newArray(int i) {
        return new ForceResendingToken[i];
    }
}
