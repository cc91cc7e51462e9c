/*
 * Carries the tokens and settings for signing in with an identity provider, and turns them into a
 * Parcel and back in the safe-parcel format. writeToParcel gives each field a fixed id. CREATOR
 * reads those ids back into a value array before calling the constructor, so the ids in both
 * methods and the constructor's parameter order must stay in step. Only returnSecureToken can
 * change after construction.
 */
package api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * Request that signs in with an identity provider's tokens. The credentials build it with
 * toSignInRequest / buildUserInfo, and an OAuth flow hands it over in an intent extra.
 */
public class IdpRequest extends AbstractSafeParcelable {
    public static final Parcelable.Creator<IdpRequest> CREATOR = new Parcelable.Creator<IdpRequest>() {
        @Override
        public IdpRequest createFromParcel(Parcel parcel) {
            int end = SafeParcelReader.validateObjectHeader(parcel);
            // Fields absent from the parcel stay null, and the flag stays false.
            String[] values = new String[9];
            boolean returnSecureToken = false;
            // Ids 1 to 9 are the constructor's strings in order, and id 10 is the flag.
            while (parcel.dataPosition() < end) {
                int header = SafeParcelReader.readHeader(parcel);
                int fieldId = SafeParcelReader.getFieldId(header);
                if (fieldId >= 1 && fieldId <= 9) {
                    // Id 3, for example, lands in values[2] and becomes providerId, the third
                    // constructor argument.
                    values[fieldId - 1] = SafeParcelReader.createString(parcel, header);
                } else if (fieldId == 10) {
                    returnSecureToken = SafeParcelReader.readBoolean(parcel, header);
                } else {
                    // Skipping unknown ids lets a parcel that holds more fields than these still
                    // be read.
                    SafeParcelReader.skipUnknownField(parcel, header);
                }
            }
            // Checks that reading stopped exactly at the object's end.
            SafeParcelReader.ensureAtEnd(parcel, end);
            IdpRequest request = new IdpRequest(values[0], values[1], values[2], values[3], values[4], values[5], values[6], values[7], values[8]);
            // The flag is not a constructor argument, so it is set afterwards.
            request.setReturnSecureToken(returnSecureToken);
            return request;
        }

        @Override
        public IdpRequest[] newArray(int size) {
            return new IdpRequest[size];
        }
    };

    public final String idToken;
    public final String accessToken;
    public final String providerId;
    public final String requestUri;
    public final String secret;
    public final String authCode;
    public final String tenantId;
    public final String pendingToken;
    public final String nonce;
    /**
     * Not final, unlike the strings, because it is set through setReturnSecureToken after
     * construction.
     */
    public boolean returnSecureToken;

    public IdpRequest(String idToken, String accessToken, String providerId, String requestUri, String secret,
                      String authCode, String tenantId, String pendingToken, String nonce) {
        this.idToken = idToken;
        this.accessToken = accessToken;
        this.providerId = providerId;
        this.requestUri = requestUri;
        this.secret = secret;
        this.authCode = authCode;
        this.tenantId = tenantId;
        this.pendingToken = pendingToken;
        this.nonce = nonce;
    }

    public final void setReturnSecureToken(boolean returnSecureToken) {
        this.returnSecureToken = returnSecureToken;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int headerStart = SafeParcelWriter.beginObjectHeader(parcel);
        // With false, a null string is left out of the parcel instead of written, and the reader
        // then leaves that field null.
        SafeParcelWriter.writeString(parcel, 1, this.idToken, false);
        SafeParcelWriter.writeString(parcel, 2, this.accessToken, false);
        SafeParcelWriter.writeString(parcel, 3, this.providerId, false);
        SafeParcelWriter.writeString(parcel, 4, this.requestUri, false);
        SafeParcelWriter.writeString(parcel, 5, this.secret, false);
        SafeParcelWriter.writeString(parcel, 6, this.authCode, false);
        SafeParcelWriter.writeString(parcel, 7, this.tenantId, false);
        SafeParcelWriter.writeString(parcel, 8, this.pendingToken, false);
        SafeParcelWriter.writeString(parcel, 9, this.nonce, false);
        SafeParcelWriter.writeBoolean(parcel, 10, this.returnSecureToken);
        SafeParcelWriter.finishObjectHeader(parcel, headerStart);
    }
}
