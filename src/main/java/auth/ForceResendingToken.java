/*
 * Parcelable with no fields. create() returns a fresh instance, and its CREATOR is an
 * EmptyInfoCreator.
 */
package auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public class ForceResendingToken extends AbstractSafeParcelable {
    public static final Parcelable.Creator<ForceResendingToken> CREATOR = new EmptyInfoCreator();

    public static ForceResendingToken create() {
        return new ForceResendingToken();
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // Opens and at once closes the header, so the parcel holds only a header with an empty
        // body.
        SafeParcelWriter.finishObjectHeader(parcel, SafeParcelWriter.beginObjectHeader(parcel));
    }
}
