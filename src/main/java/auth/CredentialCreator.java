/*
 * Reads a PhoneAuthCredential from a SafeParcelable-format Parcel. It gets the object's end offset
 * from the header, walks field headers up to that offset, stores ids 1 to 7 in locals and skips
 * any other id. Absent fields stay null or false, and ensureAtEnd rejects a payload that ends
 * anywhere but at that offset.
 */
package auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class CredentialCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int b = SafeParcelReader.validateObjectHeader(parcel);
        String str = null;
        String str2 = null;
        String str3 = null;
        String str4 = null;
        String str5 = null;
        boolean z = false;
        boolean z2 = false;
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
                    z = SafeParcelReader.readBoolean(parcel, q);
                    break;
                case 4:
                    str3 = SafeParcelReader.createString(parcel, q);
                    break;
                case 5:
                    z2 = SafeParcelReader.readBoolean(parcel, q);
                    break;
                case 6:
                    str4 = SafeParcelReader.createString(parcel, q);
                    break;
                case 7:
                    str5 = SafeParcelReader.createString(parcel, q);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, q);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, b);
        // Argument order matches field ids 1 to 7: strings for ids 1, 2, 4, 6 and 7, and booleans
        // for ids 3 and 5.
        return new com.google.firebase.auth.PhoneAuthCredential(str, str2, z, str3, z2, str4, str5);
    }

    @Override
    public final Object[] newArray(int i) {
        // Gives Parcel a PhoneAuthCredential array of the requested length, with every slot null.
        return new com.google.firebase.auth.PhoneAuthCredential[i];
    }
}
