/*
 * Rebuilds an EmailAuthCredential from the safe parcel that its writeToParcel produces. It reads
 * tagged fields up to the object end and maps ids 1 to 5 to email, password, email link, id token
 * and the ready flag. It then calls the public constructor, so a parcel without an email, or
 * without both password and link, fails the same checks as direct construction.
 */
package auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class EmailCredentialCreator implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int i) {
        return new EmailAuthCredential[i];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Any field absent from the parcel keeps these defaults: null strings and false.
        String email = null;
        String password = null;
        String emailLink = null;
        String idToken = null;
        boolean tokenReady = false;
        // The returned offset marks where this object ends; the loop stops there.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    email = SafeParcelReader.createString(parcel, header);
                    break;
                case 2:
                    password = SafeParcelReader.createString(parcel, header);
                    break;
                case 3:
                    emailLink = SafeParcelReader.createString(parcel, header);
                    break;
                case 4:
                    idToken = SafeParcelReader.createString(parcel, header);
                    break;
                case 5:
                    tokenReady = SafeParcelReader.readBoolean(parcel, header);
                    break;
                // Unknown ids are skipped by their recorded size, so parcels carrying extra fields
                // still parse.
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Throws if reading ran past the recorded end.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new EmailAuthCredential(email, password, emailLink, idToken, tokenReady);
    }
}
