/*
 * Carries a list of auth.ProviderInfo entries through a safe-parcel under field id 1. CREATOR
 * rebuilds it from the parcel, and getUserInfos exposes a copy of the entries typed as
 * JsonUserInfo.
 */
package app.auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.ArrayList;
import java.util.List;

import auth.JsonUserInfo;

/**
 * Parcelable holder of the user's phone second-factor entries (auth.ProviderInfo).
 */
public final class ProviderInfoList extends AbstractSafeParcelable {
    public static final Parcelable.Creator<ProviderInfoList> CREATOR = new Parcelable.Creator<ProviderInfoList>() {
        @Override
        public ProviderInfoList createFromParcel(Parcel parcel) {
            // Reads the object header and returns the parcel position where this object's fields
            // end, which bounds the loop below.
            int end = SafeParcelReader.validateObjectHeader(parcel);
            // Stays null when no field 1 is present, and the constructor then turns it into an
            // empty list.
            ArrayList<auth.ProviderInfo> list = null;
            while (parcel.dataPosition() < end) {
                int header = SafeParcelReader.readHeader(parcel);
                if (SafeParcelReader.getFieldId(header) == 1) {
                    // If field 1 appears more than once, the last copy read replaces the earlier
                    // ones.
                    list = SafeParcelReader.createTypedList(parcel, header, auth.ProviderInfo.CREATOR);
                } else {
                    // Fields with any other id are skipped by their recorded size rather than
                    // failing the read.
                    SafeParcelReader.skipUnknownField(parcel, header);
                }
            }
            SafeParcelReader.ensureAtEnd(parcel, end);
            return new ProviderInfoList(list);
        }

        @Override
        public ProviderInfoList[] newArray(int size) {
            return new ProviderInfoList[size];
        }
    };

    public final List<auth.ProviderInfo> entries;

    /**
     * A null list is kept as an empty one.
     */
    public ProviderInfoList(ArrayList<auth.ProviderInfo> entries) {
        this.entries = entries != null ? entries : new ArrayList<>();
    }

    /**
     * A new list each call, so callers may change it.
     */
    public final List<JsonUserInfo> getUserInfos() {
        return new ArrayList<>(this.entries);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        // Id 1 here must match the id the CREATOR looks for.
        SafeParcelWriter.writeTypedList(parcel, 1, this.entries, false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }
}
