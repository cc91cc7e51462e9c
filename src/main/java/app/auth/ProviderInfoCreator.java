/*
 * Reads an app.auth.ProviderInfo from a SafeParcelable parcel, field by field up to the end offset
 * given by its header, and passes the two strings and the flag to the three-argument constructor.
 */
package app.auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
public final class ProviderInfoCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String str = null;
        String str2 = null;
        boolean flag = false;
        // Field ids 1 and 2 are strings and 3 is the flag. Any other id goes to SafeParcelReader.w. Fields
        // absent from the parcel stay null or false.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId == 1) {
                str = SafeParcelReader.createString(parcel, header);
            } else if (fieldId == 2) {
                str2 = SafeParcelReader.createString(parcel, header);
            } else if (fieldId != 3) {
                SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                flag = SafeParcelReader.readBoolean(parcel, header);
            }
        }
        // Fails if reading did not stop exactly at the end offset.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new ProviderInfo(str, str2, flag);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ProviderInfo[size];
    }
}
