/*
 * Rebuilds a UserRecord from a Parcel in the SafeParcelable tagged-field layout.
 * validateObjectHeader reads the object header and returns the end offset. Each loop turn then
 * reads one field header and sends the value to a local by its field id. Ids the switch does not
 * know are skipped, so a field missing from the parcel keeps its default of null, false or 0.
 * ensureAtEnd checks that reading stopped exactly at the end offset.
 */
package auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class AccountInfoCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // b is an absolute parcel position, not a length; the loop compares dataPosition against
        // it.
        int b = SafeParcelReader.validateObjectHeader(parcel);
        String str = null;
        String str2 = null;
        String str3 = null;
        String str4 = null;
        String str5 = null;
        String str6 = null;
        String str7 = null;
        boolean z = false;
        boolean z2 = false;
        int i = 0;
        // Fields can come in any order; if an id appears twice, the later value overwrites the
        // earlier one.
        while (parcel.dataPosition() < b) {
            int q = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(q)) {
                case 1:
                    str = SafeParcelReader.createString(parcel, q);
                    break;
                case 2:
                    str2 = SafeParcelReader.createString(parcel, q);
                    break;
                case 3:
                    str3 = SafeParcelReader.createString(parcel, q);
                    break;
                case 4:
                    str4 = SafeParcelReader.createString(parcel, q);
                    break;
                case 5:
                    z = SafeParcelReader.readBoolean(parcel, q);
                    break;
                case 6:
                    str5 = SafeParcelReader.createString(parcel, q);
                    break;
                case 7:
                    z2 = SafeParcelReader.readBoolean(parcel, q);
                    break;
                case 8:
                    str6 = SafeParcelReader.createString(parcel, q);
                    break;
                case 9:
                    i = SafeParcelReader.readInt(parcel, q);
                    break;
                case 10:
                    str7 = SafeParcelReader.createString(parcel, q);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, q);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, b);
        // Arguments follow field-id order 1 to 10, with the booleans for ids 5 and 7 and the int
        // for id 9 in their slots.
        return new UserRecord(str, str2, str3, str4, z, str5, z2, str6, i, str7);
    }

    @Override
    public final Object[] newArray(int i) {
        return new UserRecord[i];
    }
}
