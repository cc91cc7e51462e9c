/*
 * Holds a last-sign-in timestamp and a creation timestamp as longs. It exposes them through toJson
 * and parcels them as field ids 1 and 2, with UserMetadataCreator as its CREATOR.
 */
package app.auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.firebase.auth.FirebaseUserMetadata;
import org.json.JSONException;
import org.json.JSONObject;

public final class UserMetadata implements FirebaseUserMetadata {
    public static final Parcelable.Creator<UserMetadata> CREATOR = new UserMetadataCreator();
    public final long lastSignInTimestamp;
    public final long creationTimestamp;

    public final JSONObject toJson() {
        JSONObject jSONObject = new JSONObject();
        try {
            // If put throws, the exception is swallowed and the object returned holds only the
            // keys added before it.
            jSONObject.put("lastSignInTimestamp", this.lastSignInTimestamp);
            jSONObject.put("creationTimestamp", this.creationTimestamp);
        } catch (JSONException unused) {
        }
        return jSONObject;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        // The reader behind CREATOR must use these same ids.
        SafeParcelWriter.writeLong(parcel, 1, this.lastSignInTimestamp);
        SafeParcelWriter.writeLong(parcel, 2, this.creationTimestamp);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    /**
     * Both values are stored as given, with no range check.
     */
    public UserMetadata(long lastSignInTimestamp, long creationTimestamp) {
        this.lastSignInTimestamp = lastSignInTimestamp;
        this.creationTimestamp = creationTimestamp;
    }
}
