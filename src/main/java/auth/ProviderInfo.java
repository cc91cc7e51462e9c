/*
 * Carries one enrolled phone factor: a uid, a display name, a long enrollment timestamp and a
 * phone number, all fixed at construction. It renders itself as JSON tagged with the factor key
 * "phone", and writes the same four fields into a SafeParcel that ProviderInfoCreator reads back.
 */
package auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A phone number enrolled as a user's second sign-in factor.
 */
public class ProviderInfo extends JsonUserInfo {
    public static final Parcelable.Creator<ProviderInfo> CREATOR = new ProviderInfoCreator();
    public final String uid;
    public final String displayName;
    public final long enrollmentTimestamp;
    public final String phoneNumber;

    public ProviderInfo(String uid, String displayName, long enrollmentTimestamp, String phoneNumber) {
        this.uid = uid;
        this.displayName = displayName;
        this.enrollmentTimestamp = enrollmentTimestamp;
        this.phoneNumber = phoneNumber;
    }

    @Override
    public final JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("factorIdKey", "phone");
            // putOpt skips null values, so a missing uid, name or number leaves its key out of the
            // JSON. A JSONException is dropped and the object built so far is returned.
            json.putOpt("uid", this.uid);
            json.putOpt("displayName", this.displayName);
            // The long is divided by 1000.0 into a double, so 1234567 becomes 1234.567 in the
            // JSON; the field itself keeps the long.
            json.putOpt("enrollmentTimestamp", this.enrollmentTimestamp / 1000.0);
            json.putOpt("phoneNumber", this.phoneNumber);
        } catch (JSONException ignored) {
        }
        return json;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // Id 3 is the long timestamp; ProviderInfoCreator reads the same ids.
        int headerStart = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeString(parcel, 1, this.uid, false);
        SafeParcelWriter.writeString(parcel, 2, this.displayName, false);
        SafeParcelWriter.writeLong(parcel, 3, this.enrollmentTimestamp);
        SafeParcelWriter.writeString(parcel, 4, this.phoneNumber, false);
        SafeParcelWriter.finishObjectHeader(parcel, headerStart);
    }
}
