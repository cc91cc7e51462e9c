/*
 * Reads a FirebaseUserImpl back from a SafeParcelable parcel and serves as
 * FirebaseUserImpl.CREATOR. It takes the object's end offset from the header and reads each field
 * by its id into a local until that offset. It then checks that reading stopped exactly there and
 * passes all twelve values to the full FirebaseUserImpl constructor.
 */
package app.auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import java.util.ArrayList;

import api.TokenResponse;
import auth.ProviderUserData;

public final class FirebaseUserCreator implements Parcelable.Creator {
    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        // validateObjectHeader returns the offset where this object's fields end, and that offset
        // bounds the loop below.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        TokenResponse tokenResponse = null;
        UserInfo userInfo = null;
        String str = null;
        String str2 = null;
        ArrayList arrayList = null;
        ArrayList<String> arrayList2 = null;
        String str3 = null;
        // Left null when id 8 is absent, which makes the rebuilt user's isAnonymous compute the
        // value on its first call.
        Boolean hasSingleProvider = null;
        UserMetadata userMetadata = null;
        ProviderUserData providerUserData = null;
        ProviderInfoList providerInfoList = null;
        boolean mfaEnabled = false;
        // Ids 1 to 12 mirror FirebaseUserImpl.writeToParcel, and other ids go to SafeParcelReader.w. Absent
        // fields stay null, and mfaEnabled stays false.
        while (parcel.dataPosition() < end) {
            // Each header carries a field id and the field's size; getFieldId extracts the id that
            // selects the case.
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    tokenResponse = SafeParcelReader.createParcelable(parcel, header, TokenResponse.CREATOR);
                    break;
                case 2:
                    userInfo = SafeParcelReader.createParcelable(parcel, header, UserInfo.CREATOR);
                    break;
                case 3:
                    str = SafeParcelReader.createString(parcel, header);
                    break;
                case 4:
                    str2 = SafeParcelReader.createString(parcel, header);
                    break;
                case 5:
                    arrayList = SafeParcelReader.createTypedList(parcel, header, UserInfo.CREATOR);
                    break;
                case 6:
                    arrayList2 = SafeParcelReader.createStringList(parcel, header);
                    break;
                case 7:
                    str3 = SafeParcelReader.createString(parcel, header);
                    break;
                case 8:
                    hasSingleProvider = SafeParcelReader.readBooleanObject(parcel, header);
                    break;
                case 9:
                    userMetadata = SafeParcelReader.createParcelable(parcel, header, UserMetadata.CREATOR);
                    break;
                case 10:
                    // Field 10 is a primitive boolean, so it is read with readBoolean rather than
                    // readBooleanObject.
                    mfaEnabled = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 11:
                    providerUserData = SafeParcelReader.createParcelable(parcel, header, ProviderUserData.CREATOR);
                    break;
                case 12:
                    providerInfoList = SafeParcelReader.createParcelable(parcel, header, ProviderInfoList.CREATOR);
                    break;
                default:
                    // Skipping unknown ids lets a parcel that carries extra fields still be read.
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Fails if the loop ended anywhere other than the header's end offset.
        SafeParcelReader.ensureAtEnd(parcel, end);
        // Argument order differs from the ids: mfaEnabled (id 10) sits between userMetadata (id 9)
        // and providerUserData (id 11), matching the constructor's parameter list.
        return new FirebaseUserImpl(tokenResponse, userInfo, str, str2, arrayList, arrayList2, str3, hasSingleProvider, userMetadata, mfaEnabled, providerUserData, providerInfoList);
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int size) {
        return new FirebaseUserImpl[size];
    }
}
