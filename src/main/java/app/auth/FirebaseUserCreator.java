package app.auth;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import wd.cn_2;

public final class FirebaseUserCreator implements Parcelable.Creator {
    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        int end = fd.b_2.x(parcel);
        cn_2 tokenResponse = null;
        UserInfo userInfo = null;
        String str = null;
        String str2 = null;
        ArrayList arrayList = null;
        ArrayList<String> arrayList2 = null;
        String str3 = null;
        Boolean hasSingleProvider = null;
        UserMetadata userMetadata = null;
        ah.y0_2 providerUserData = null;
        ProviderInfoList providerInfoList = null;
        boolean mfaEnabled = false;
        // Ids 1 to 12 mirror FirebaseUserImpl.writeToParcel, and other ids go to fd.b_2.w. Absent
        // fields stay null, and mfaEnabled stays false.
        while (parcel.dataPosition() < end) {
            int header = fd.b_2.q(parcel);
            switch (fd.b_2.k(header)) {
                case 1:
                    tokenResponse = fd.b_2.d(parcel, header, cn_2.CREATOR);
                    break;
                case 2:
                    userInfo = fd.b_2.d(parcel, header, UserInfo.CREATOR);
                    break;
                case 3:
                    str = fd.b_2.e(parcel, header);
                    break;
                case 4:
                    str2 = fd.b_2.e(parcel, header);
                    break;
                case 5:
                    arrayList = fd.b_2.i(parcel, header, UserInfo.CREATOR);
                    break;
                case 6:
                    arrayList2 = fd.b_2.g(parcel, header);
                    break;
                case 7:
                    str3 = fd.b_2.e(parcel, header);
                    break;
                case 8:
                    // Read into a Boolean, so an absent field stays null and J2 computes it later.
                    hasSingleProvider = fd.b_2.m(parcel, header);
                    break;
                case 9:
                    userMetadata = fd.b_2.d(parcel, header, UserMetadata.CREATOR);
                    break;
                case 10:
                    mfaEnabled = fd.b_2.l(parcel, header);
                    break;
                case 11:
                    providerUserData = fd.b_2.d(parcel, header, ah.y0_2.CREATOR);
                    break;
                case 12:
                    providerInfoList = fd.b_2.d(parcel, header, ProviderInfoList.CREATOR);
                    break;
                default:
                    fd.b_2.w(parcel, header);
                    break;
            }
        }
        fd.b_2.j(parcel, end);
        // Arguments follow constructor order, not field ids. Ids 3 and 4 are the app name and
        // class name, and id 7 is the version.
        return new FirebaseUserImpl(tokenResponse, userInfo, str, str2, arrayList, arrayList2, str3, hasSingleProvider, userMetadata, mfaEnabled, providerUserData, providerInfoList);
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int size) {
        return new FirebaseUserImpl[size];
    }
}
