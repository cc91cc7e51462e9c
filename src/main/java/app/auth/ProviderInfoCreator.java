package app.auth;

import android.os.Parcel;
import android.os.Parcelable;

public final class ProviderInfoCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = fd.b_2.x(parcel);
        String str = null;
        String str2 = null;
        boolean flag = false;
        // Field ids 1 and 2 are strings and 3 is the flag. Any other id goes to fd.b_2.w. Fields
        // absent from the parcel stay null or false.
        while (parcel.dataPosition() < end) {
            int header = fd.b_2.q(parcel);
            int fieldId = fd.b_2.k(header);
            if (fieldId == 1) {
                str = fd.b_2.e(parcel, header);
            } else if (fieldId == 2) {
                str2 = fd.b_2.e(parcel, header);
            } else if (fieldId != 3) {
                fd.b_2.w(parcel, header);
            } else {
                flag = fd.b_2.l(parcel, header);
            }
        }
        fd.b_2.j(parcel, end);
        return new ProviderInfo(str, str2, flag);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ProviderInfo[size];
    }
}
