/*
 * Holds an OAuth credential as a provider id with optional id, access and pending tokens, a
 * secret, a raw nonce and the IdpRequest an OAuth flow produced. fromRequest builds the
 * request-only form, and copy rebuilds the credential from the same references. writeToParcel puts
 * all seven fields into a SafeParcel for ProviderDataCreator.
 */
package auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import api.IdpRequest;

/**
 * OAuth credential of any provider: its tokens, or the whole IdpRequest an OAuth flow returned.
 */
public class ProviderUserData extends AuthCredential {
    public static final Parcelable.Creator<ProviderUserData> CREATOR = new ProviderDataCreator();
    public final String providerId;
    public final String idToken;
    public final String accessToken;
    public final IdpRequest request;
    public final String pendingToken;
    public final String secret;
    public final String rawNonce;

    public ProviderUserData(String providerId, String idToken, String accessToken, IdpRequest request, String pendingToken, String secret, String rawNonce) {
        this.providerId = providerId;
        this.idToken = idToken;
        this.accessToken = accessToken;
        this.request = request;
        this.pendingToken = pendingToken;
        this.secret = secret;
        this.rawNonce = rawNonce;
    }

    /**
     * Wraps a request read from an OAuth flow's intent; the provider id comes from the request.
     */
    public static AuthCredential fromRequest(IdpRequest request) {
        // A null request fails here, before its providerId is read.
        Preconditions.checkNotNull(request);
        // Every string other than the provider id stays null, so a credential built here carries
        // only the request.
        return new ProviderUserData(request.providerId, null, null, request, null, null, null);
    }

    @Override
    public final AuthCredential copy() {
        // Only references are passed, so the copy shares the same IdpRequest object as the
        // original.
        return new ProviderUserData(this.providerId, this.idToken, this.accessToken, this.request, this.pendingToken, this.secret, this.rawNonce);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // Ids 1 to 7 follow constructor order, as ProviderDataCreator reads them.
        int headerStart = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeString(parcel, 1, this.providerId, false);
        SafeParcelWriter.writeString(parcel, 2, this.idToken, false);
        SafeParcelWriter.writeString(parcel, 3, this.accessToken, false);
        // The request is written as a nested Parcelable, with the caller's flags passed on to its
        // own writeToParcel.
        SafeParcelWriter.writeParcelable(parcel, 4, this.request, flags, false);
        SafeParcelWriter.writeString(parcel, 5, this.pendingToken, false);
        SafeParcelWriter.writeString(parcel, 6, this.secret, false);
        SafeParcelWriter.writeString(parcel, 7, this.rawNonce, false);
        SafeParcelWriter.finishObjectHeader(parcel, headerStart);
    }

    @Override
    public String getProviderId() {
        return this.providerId;
    }
}
