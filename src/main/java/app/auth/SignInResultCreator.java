package app.auth;

import android.os.Parcel;
import android.os.Parcelable;

public final class SignInResultCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = fd.b_2.x(parcel);
        FirebaseUserImpl firebaseUserImpl = null;
        ProviderInfo providerInfo = null;
        ah.y0_2 providerUserData = null;
        // Ids 1 to 3 mirror SignInResult.writeToParcel, and other ids go to fd.b_2.w. A field that
        // is absent stays null and reaches the constructor unchecked.
        while (parcel.dataPosition() < end) {
            int header = fd.b_2.q(parcel);
            int fieldId = fd.b_2.k(header);
            if (fieldId == 1) {
                firebaseUserImpl = fd.b_2.d(parcel, header, FirebaseUserImpl.CREATOR);
            } else if (fieldId == 2) {
                providerInfo = fd.b_2.d(parcel, header, ProviderInfo.CREATOR);
            } else if (fieldId != 3) {
                fd.b_2.w(parcel, header);
            } else {
                providerUserData = fd.b_2.d(parcel, header, ah.y0_2.CREATOR);
            }
        }
        fd.b_2.j(parcel, end);
        return new SignInResult(firebaseUserImpl, providerInfo, providerUserData);
    }

    @Override
    public final Object[] newArray(int size) {
        return new SignInResult[size];
    }
}
