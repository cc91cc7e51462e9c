package app.auth;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import auth.AuthResultData;

/**
 * Extra data of a sign-in result: the provider, its raw profile JSON and whether the account was
 * just created.
 */
public final class ProviderInfo extends AbstractSafeParcelable implements AuthResultData {
    public static final Parcelable.Creator<ProviderInfo> CREATOR = new ProviderInfoCreator();
    public final String providerId;
    public final String rawUserInfo;
    public final boolean isNewUser;

    public ProviderInfo(boolean isNewUser) {
        this(null, null, isNewUser);
    }

    public ProviderInfo(String providerId, String rawUserInfo, boolean isNewUser) {
        this.providerId = providerId;
        this.rawUserInfo = rawUserInfo;
        this.isNewUser = isNewUser;
    }

    @Override
    public final boolean isNewUser() {
        return this.isNewUser;
    }

    /**
     * The raw profile's top-level keys and values. Empty when there is no profile or it is not
     * valid JSON.
     */
    @Override
    public final Map<String, Object> getProfile() {
        Map<String, Object> profile = new HashMap<>();
        if (!TextUtils.isEmpty(this.rawUserInfo)) {
            try {
                JSONObject json = new JSONObject(this.rawUserInfo);
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    profile.put(key, json.get(key));
                }
            } catch (JSONException ignored) {
            }
        }
        return profile;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // Ids 1 to 3 are read back by ProviderInfoCreator.
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeString(parcel, 1, this.providerId, false);
        SafeParcelWriter.writeString(parcel, 2, this.rawUserInfo, false);
        SafeParcelWriter.writeBoolean(parcel, 3, this.isNewUser);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }
}
