/*
 * Holds one non-empty identifier as a credential whose provider id is fixed to "github.com". It
 * writes the identifier as SafeParcel field 1 and can turn the credential into an IdpRequest.
 */
package auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.Preconditions;

import api.IdpRequest;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public class GithubCredential extends AuthCredential {

    public String identifier;

    public static final Parcelable.Creator<GithubCredential> CREATOR = new TokenCredentialCreator();

    public GithubCredential(String identifier) {
        // checkNotEmpty throws for a null or empty identifier, so the constructor never stores
        // one.
        this.identifier = Preconditions.checkNotEmpty(identifier);
    }

    public static IdpRequest buildUserInfo(GithubCredential c, String tenantId) {
        Preconditions.checkNotNull(c);
        // Only the identifier, the provider id and tenantId are filled; every other IdpRequest
        // argument is null.
        return new IdpRequest(null, c.identifier, c.getProviderId(), null, null, null, tenantId, null, null);
    }

    @Override
    public final AuthCredential copy() {
        // Copying goes through the constructor, so the non-empty check runs again on the copied
        // identifier.
        return new GithubCredential(this.identifier);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int a = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeString(parcel, 1, identifier, false);
        SafeParcelWriter.finishObjectHeader(parcel, a);
    }

    @Override
    public String getProviderId() {
        return "github.com";
    }
}
