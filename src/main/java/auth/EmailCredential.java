/*
 * Holds an e-mail and password pair as an AuthCredential whose provider id is "password". It can
 * copy itself and writes both strings into a SafeParcel that ProviderCredentialCreator reads back.
 */
package auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * E-mail and password credential, as CredentialFactory builds it. Both must be non-empty.
 */
public class EmailCredential extends AuthCredential {
    public static final Parcelable.Creator<EmailCredential> CREATOR = new ProviderCredentialCreator();
    public final String email;
    public final String password;

    public EmailCredential(String email, String password) {
        // checkNotEmpty throws on a null or empty string, so a blank e-mail or password fails here
        // at construction rather than later.
        this.email = Preconditions.checkNotEmpty(email);
        this.password = Preconditions.checkNotEmpty(password);
    }

    public final String getEmail() {
        return this.email;
    }

    public final String getPassword() {
        return this.password;
    }

    @Override
    public final AuthCredential copy() {
        // The copy goes through the constructor, so the same non-empty checks run again on the
        // copied values.
        return new EmailCredential(this.email, this.password);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // Field 1 is the email and field 2 the password, as ProviderCredentialCreator reads them.
        int headerStart = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeString(parcel, 1, this.email, false);
        SafeParcelWriter.writeString(parcel, 2, this.password, false);
        SafeParcelWriter.finishObjectHeader(parcel, headerStart);
    }

    @Override
    public String getProviderId() {
        return "password";
    }
}
