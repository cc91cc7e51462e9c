/*
 * Holds a refresh token and an id token with their lifetime, writes and reads them as a safe
 * parcel under ids 1 to 4, and judges expiry from the stored issue time. The field ids in
 * writeToParcel and CREATOR must match. issuedAt must be in milliseconds on the same clock as
 * System.currentTimeMillis for isExpired to give the right answer.
 */
package api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * Tokens the sign-in service hands out for a user: the id token (a JWT whose claims
 * TokenResultFactory reads), the refresh token, and when the id token was issued and for how long
 * it holds.
 */
public class TokenResponse extends AbstractSafeParcelable {
    public static final Parcelable.Creator<TokenResponse> CREATOR = new Parcelable.Creator<TokenResponse>() {
        @Override
        public TokenResponse createFromParcel(Parcel parcel) {
            int end = SafeParcelReader.validateObjectHeader(parcel);
            String refreshToken = null;
            String accessToken = null;
            // Missing numbers stay 0; with both at 0, isExpired is true at once.
            long expiresIn = 0;
            long issuedAt = 0;
            // Ids 1 to 4 mirror writeToParcel, and other ids are skipped.
            while (parcel.dataPosition() < end) {
                int header = SafeParcelReader.readHeader(parcel);
                switch (SafeParcelReader.getFieldId(header)) {
                    case 1:
                        refreshToken = SafeParcelReader.createString(parcel, header);
                        break;
                    case 2:
                        accessToken = SafeParcelReader.createString(parcel, header);
                        break;
                    case 3:
                        expiresIn = SafeParcelReader.readLong(parcel, header);
                        break;
                    case 4:
                        issuedAt = SafeParcelReader.readLong(parcel, header);
                        break;
                    default:
                        SafeParcelReader.skipUnknownField(parcel, header);
                        break;
                }
            }
            SafeParcelReader.ensureAtEnd(parcel, end);
            // The constructor takes the refresh token first and the id token second.
            return new TokenResponse(refreshToken, accessToken, expiresIn, issuedAt);
        }

        @Override
        public TokenResponse[] newArray(int size) {
            return new TokenResponse[size];
        }
    };

    public final String refreshToken;
    public final String accessToken;
    /**
     * Lifetime in seconds.
     */
    public final long expiresIn;
    /**
     * Issue time in milliseconds since the epoch.
     */
    public final long issuedAt;

    public TokenResponse(String refreshToken, String accessToken, long expiresIn, long issuedAt) {
        this.refreshToken = refreshToken;
        this.accessToken = accessToken;
        this.expiresIn = expiresIn;
        this.issuedAt = issuedAt;
    }

    /**
     * The id token, a JWT.
     */
    public final String getAccessToken() {
        return this.accessToken;
    }

    public final String getRefreshToken() {
        return this.refreshToken;
    }

    /**
     * True once the id token is older than expiresIn seconds.
     */
    public final boolean isExpired() {
        // With issuedAt 1,000,000 and expiresIn 3600 the limit is 1,000,000 + 3,600,000 =
        // 4,600,000 ms, and the token counts as expired from that instant on.
        return System.currentTimeMillis() >= this.issuedAt + this.expiresIn * 1000L;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int headerStart = SafeParcelWriter.beginObjectHeader(parcel);
        // A null token is left out of the parcel and read back as null.
        SafeParcelWriter.writeString(parcel, 1, this.refreshToken, false);
        SafeParcelWriter.writeString(parcel, 2, this.accessToken, false);
        SafeParcelWriter.writeLong(parcel, 3, this.expiresIn);
        SafeParcelWriter.writeLong(parcel, 4, this.issuedAt);
        SafeParcelWriter.finishObjectHeader(parcel, headerStart);
    }
}
