/*
 * Reads an app.auth.UserInfo from a SafeParcelable parcel and serves as its creator. It collects
 * seven strings and one flag by field id up to the header's end offset, checks the end, and calls
 * the eight-argument UserInfo constructor.
 */
package app.auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
public final class UserInfoCreator implements Parcelable.Creator {
    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        // End offset of this object's fields; the loop stops there.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String str = null;
        String str2 = null;
        String str3 = null;
        String str4 = null;
        String str5 = null;
        String str6 = null;
        String str7 = null;
        // Stays false unless id 7 is present.
        boolean flag = false;
        // Field ids do not follow constructor order. Id 3 feeds the fifth argument, id 5 the
        // third, and id 8 the last, after the id-7 flag. Keep this in step with UserInfo's writer.
        // Unknown ids go to SafeParcelReader.w, and absent fields stay null or false.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    str = SafeParcelReader.createString(parcel, header);
                    break;
                case 2:
                    str2 = SafeParcelReader.createString(parcel, header);
                    break;
                case 3:
                    str5 = SafeParcelReader.createString(parcel, header);
                    break;
                case 4:
                    str4 = SafeParcelReader.createString(parcel, header);
                    break;
                case 5:
                    str3 = SafeParcelReader.createString(parcel, header);
                    break;
                case 6:
                    str6 = SafeParcelReader.createString(parcel, header);
                    break;
                case 7:
                    flag = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 8:
                    str7 = SafeParcelReader.createString(parcel, header);
                    break;
                default:
                    // Skipping unknown ids lets parcels with extra fields still be read.
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Fails unless reading stopped exactly at the end offset.
        SafeParcelReader.ensureAtEnd(parcel, end);
        // Example: a parcel holding only ids 1, 3 and 7 gives UserInfo(id1, null, null, null, id3,
        // null, flag, null).
        return new UserInfo(str, str2, str3, str4, str5, str6, flag, str7);
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int size) {
        // Sized array for Parcel's array reads; its elements start out null.
        return new UserInfo[size];
    }
}
