/*
 * Holds an email with a password or an email link, plus an optional id token and a flag that is
 * set once that token is attached. The constructor rejects an empty email, and it also rejects a
 * credential whose password and link are both empty. Both copy and EmailCredentialCreator build
 * through it, so every instance passes those checks. writeToParcel emits fields 1 to 5, which
 * EmailCredentialCreator reads back.
 */
package auth;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.android.gms.common.internal.Preconditions;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public class EmailAuthCredential extends AuthCredential {
    public static final Parcelable.Creator<EmailAuthCredential> CREATOR = new EmailCredentialCreator();
    public String email;
    public String password;
    public final String emailLink;
    public String idToken;
    public boolean tokenReady;

    public EmailAuthCredential(String email, String password,
                        String emailLink, String idToken,
                        boolean tokenReady) {
        this.email = Preconditions.checkNotEmpty(email);
        // Example: password "" with link null throws; password null with a non-empty link is
        // accepted.
        if (TextUtils.isEmpty(password) && TextUtils.isEmpty(emailLink)) {
            throw new IllegalArgumentException(
                    "Cannot create an EmailAuthCredential without a password or emailLink.");
        }
        this.password = password;
        this.emailLink = emailLink;
        this.idToken = idToken;
        this.tokenReady = tokenReady;
    }

    /**
     * Rebuilding through the constructor reruns its checks on the current field values, which may
     * have been reassigned since.
     */
    @Override
    public final AuthCredential copy() {
        return new EmailAuthCredential(this.email, this.password, this.emailLink, this.idToken,
                this.tokenReady);
    }

    /**
     * A non-empty password wins even when an email link is also set.
     */
    public String getSignInMethod() {
        if (!TextUtils.isEmpty(this.password)) {
            return "password";
        }
        return "emailLink";
    }

    /**
     * Changes this instance and returns it, so every holder of the original also sees the new
     * token and flag.
     */
    public final EmailAuthCredential withIdToken(User user) {
        this.idToken = user.getAccessToken();
        this.tokenReady = true;
        return this;
    }

    public final boolean hasEmailLink() {
        return !TextUtils.isEmpty(this.emailLink);
    }

    /**
     * With writeNull false, a null string is left out of the parcel and the reader keeps its null
     * default.
     */
    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int headerStart = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeString(parcel, 1, this.email, false);
        SafeParcelWriter.writeString(parcel, 2, this.password, false);
        SafeParcelWriter.writeString(parcel, 3, this.emailLink, false);
        SafeParcelWriter.writeString(parcel, 4, this.idToken, false);
        SafeParcelWriter.writeBoolean(parcel, 5, this.tokenReady);
        SafeParcelWriter.finishObjectHeader(parcel, headerStart);
    }

    /**
     * Stays "password" for link credentials too, unlike getSignInMethod.
     */
    @Override
    public String getProviderId() {
        return "password";
    }

    public final String getIdToken() {
        return this.idToken;
    }

    public final String getEmail() {
        return this.email;
    }

    public final String getPassword() {
        return this.password;
    }

    public final String getEmailLink() {
        return this.emailLink;
    }

    public final boolean isTokenReady() {
        return this.tokenReady;
    }
}
