/*
 * Credential that wraps one non-empty token under provider id "facebook.com". It parcels the token
 * as field 1 for FacebookCredentialCreator to read back. It can also turn itself into an
 * IdpRequest for a given tenant id.
 */
package auth;

import android.os.Parcel;
import android.os.Parcelable;

import api.IdpRequest;
import com.google.android.gms.common.internal.Preconditions;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public class FacebookAuthCredential extends AuthCredential {
    public static final Parcelable.Creator<FacebookAuthCredential> CREATOR = new FacebookCredentialCreator();
    public final String token;

    public FacebookAuthCredential(String token) {
        // A null or empty token throws IllegalArgumentException, including when the credential is
        // rebuilt from a parcel that lacks field 1.
        this.token = Preconditions.checkNotEmpty(token);
    }

    /**
     * A null credential throws NullPointerException; tenantId is passed on as given, null
     * included.
     */
    public static IdpRequest toSignInRequest(FacebookAuthCredential facebookAuthCredential,
                                                     String tenantId) {
        Preconditions.checkNotNull(facebookAuthCredential);
        // The token goes in the second IdpRequest slot. The slots not set here stay null.
        return new IdpRequest(null, facebookAuthCredential.token,
                facebookAuthCredential.getProviderId(), null, null, null,
                tenantId, null, null);
    }

    /**
     * The copy shares the same token string and reruns the non-empty check.
     */
    @Override
    public final AuthCredential copy() {
        return new FacebookAuthCredential(this.token);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int headerStart = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeString(parcel, 1, this.token, false);
        SafeParcelWriter.finishObjectHeader(parcel, headerStart);
    }

    @Override
    public String getProviderId() {
        return "facebook.com";
    }
}
