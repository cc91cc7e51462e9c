/*
 * Reads a SignInResult from a SafeParcelable parcel and serves as SignInResult.CREATOR. It builds
 * the result with the three-part constructor rather than deriving the parts from the user.
 */
package app.auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import auth.ProviderUserData;
public final class SignInResultCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // The header's end offset bounds the field loop.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        FirebaseUserImpl firebaseUserImpl = null;
        ProviderInfo providerInfo = null;
        ProviderUserData providerUserData = null;
        // Ids 1 to 3 mirror SignInResult.writeToParcel, and other ids go to SafeParcelReader.w. A field that
        // is absent stays null and reaches the constructor unchecked.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId == 1) {
                // Reading field 1 runs FirebaseUserCreator on the nested object.
                firebaseUserImpl = SafeParcelReader.createParcelable(parcel, header, FirebaseUserImpl.CREATOR);
            } else if (fieldId == 2) {
                providerInfo = SafeParcelReader.createParcelable(parcel, header, ProviderInfo.CREATOR);
            } else if (fieldId != 3) {
                // Any id other than 1, 2 and 3 is skipped, so only id 3 reaches the final else.
                SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                providerUserData = SafeParcelReader.createParcelable(parcel, header, ProviderUserData.CREATOR);
            }
        }
        // Fails if the loop did not end exactly at the header's end offset.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new SignInResult(firebaseUserImpl, providerInfo, providerUserData);
    }

    @Override
    public final Object[] newArray(int size) {
        return new SignInResult[size];
    }
}
