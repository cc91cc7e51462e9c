/*
 * Parcelable.Creator that rebuilds an EmailCredential from a safe parcel holding two string
 * fields. The values of ids 1 and 2 go to its constructor in that order. Every other id is
 * skipped, and reading stops at the object end recorded in the header.
 */
package auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ProviderCredentialCreator implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int i) {
        // The array element type matches what createFromParcel returns.
        return new EmailCredential[i];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Each stays null if its field is missing from the parcel.
        String first = null;
        String second = null;
        int end = SafeParcelReader.validateObjectHeader(parcel);
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId == 1) {
                first = SafeParcelReader.createString(parcel, header);
            } else if (fieldId != 2) {
                SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                second = SafeParcelReader.createString(parcel, header);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new EmailCredential(first, second);
    }
}
