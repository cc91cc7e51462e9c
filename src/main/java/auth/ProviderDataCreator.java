/*
 * Rebuilds a ProviderUserData from a SafeParcelable Parcel. Ids 1 to 3 and 5 to 7 hold strings,
 * and id 4 holds a nested IdpRequest that IdpRequest.CREATOR decodes in place. Any other id is
 * skipped by its size. The loop stops at the end offset from the object header, and ensureAtEnd
 * checks that the position landed on it.
 */
package auth;

import android.os.Parcel;
import android.os.Parcelable;

import api.IdpRequest;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ProviderDataCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int b = SafeParcelReader.validateObjectHeader(parcel);
        String str = null;
        String str2 = null;
        String str3 = null;
        IdpRequest request = null;
        String str4 = null;
        String str5 = null;
        String str6 = null;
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
                    // The nested object is read within this field's bounds, so the outer loop
                    // resumes at the next field header after it.
                    request = SafeParcelReader.createParcelable(parcel, q, IdpRequest.CREATOR);
                    break;
                case 5:
                    str4 = SafeParcelReader.createString(parcel, q);
                    break;
                case 6:
                    str5 = SafeParcelReader.createString(parcel, q);
                    break;
                case 7:
                    str6 = SafeParcelReader.createString(parcel, q);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, q);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, b);
        // The IdpRequest sits fourth, between the strings for ids 3 and 5, matching field order.
        return new ProviderUserData(str, str2, str3, request, str4, str5, str6);
    }

    @Override
    public final Object[] newArray(int i) {
        return new ProviderUserData[i];
    }
}
