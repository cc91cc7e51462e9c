/*
 * Credential that pairs a non-empty token with a non-empty secret under provider id "twitter.com".
 * It parcels them as fields 1 and 2, and its CREATOR is a ProviderCreator. It also maps both into
 * an IdpRequest for a tenant.
 */
package auth;

import android.os.Parcel;
import android.os.Parcelable;

import api.IdpRequest;
import com.google.android.gms.common.internal.Preconditions;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public class TwitterAuthCredential extends AuthCredential {
    public static final Parcelable.Creator<TwitterAuthCredential> CREATOR = new ProviderCreator();
    public String token;
    public String secret;

    public TwitterAuthCredential(String token, String secret) {
        // If either value is null or empty, the constructor throws IllegalArgumentException.
        this.token = Preconditions.checkNotEmpty(token);
        this.secret = Preconditions.checkNotEmpty(secret);
    }

    /**
     * The token fills the second IdpRequest slot and the secret the fifth; the other slots stay
     * null apart from provider id and tenant id. A null credential throws NullPointerException.
     */
    public static IdpRequest toSignInRequest(TwitterAuthCredential twitterAuthCredential,
                                                     String tenantId) {
        Preconditions.checkNotNull(twitterAuthCredential);
        return new IdpRequest(null, twitterAuthCredential.token,
                twitterAuthCredential.getProviderId(), null, twitterAuthCredential.secret,
                null, tenantId, null, null);
    }

    /**
     * Reruns both constructor checks on the current field values, which are public and mutable.
     */
    @Override
    public final AuthCredential copy() {
        return new TwitterAuthCredential(this.token, this.secret);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int headerStart = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeString(parcel, 1, this.token, false);
        SafeParcelWriter.writeString(parcel, 2, this.secret, false);
        SafeParcelWriter.finishObjectHeader(parcel, headerStart);
    }

    @Override
    public String getProviderId() {
        return "twitter.com";
    }
}
