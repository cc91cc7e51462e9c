/*
 * Credential that holds one non-empty token under provider id "playgames.google.com". It writes
 * the token as parcel field 1, and its CREATOR is an IdTokenCreator. It builds an IdpRequest that
 * places the token in a different slot from the Facebook credential.
 */
package auth;

import android.os.Parcel;
import android.os.Parcelable;

import api.IdpRequest;
import com.google.android.gms.common.internal.Preconditions;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public class PlayGamesAuthCredential extends AuthCredential {
    public static final Parcelable.Creator<PlayGamesAuthCredential> CREATOR = new IdTokenCreator();
    public final String token;

    public PlayGamesAuthCredential(String token) {
        // A null or empty token throws IllegalArgumentException.
        this.token = Preconditions.checkNotEmpty(token);
    }

    /**
     * A null credential throws NullPointerException before any request is built.
     */
    public static IdpRequest toSignInRequest(PlayGamesAuthCredential playGamesAuthCredential,
                                                     String tenantId) {
        Preconditions.checkNotNull(playGamesAuthCredential);
        // Here the token goes in the sixth IdpRequest slot, whereas the Facebook and Twitter
        // credentials use the second.
        return new IdpRequest(null, null,
                playGamesAuthCredential.getProviderId(), null, null,
                playGamesAuthCredential.token, tenantId, null, null);
    }

    @Override
    public final AuthCredential copy() {
        return new PlayGamesAuthCredential(this.token);
    }

    /**
     * Only field 1 is written, so a reader must map field 1 back to the token.
     */
    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int headerStart = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeString(parcel, 1, this.token, false);
        SafeParcelWriter.finishObjectHeader(parcel, headerStart);
    }

    @Override
    public String getProviderId() {
        return "playgames.google.com";
    }
}
