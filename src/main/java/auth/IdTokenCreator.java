/*
 * Rebuilds a PlayGamesAuthCredential from a parcel whose only known field is the string with id 1;
 * every other id is skipped.
 */
package auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class IdTokenCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int b = SafeParcelReader.validateObjectHeader(parcel);
        String str = null;
        while (parcel.dataPosition() < b) {
            int q = SafeParcelReader.readHeader(parcel);
            // If id 1 never appears, str stays null and null reaches the constructor; if it
            // appears twice, the last value wins.
            if (SafeParcelReader.getFieldId(q) != 1) {
                SafeParcelReader.skipUnknownField(parcel, q);
            } else {
                str = SafeParcelReader.createString(parcel, q);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, b);
        return new PlayGamesAuthCredential(str);
    }

    @Override
    public final Object[] newArray(int i) {
        return new PlayGamesAuthCredential[i];
    }
}
