/*
 * AuthCredentialBase subtype whose constructor also accepts an AbstractAuthResponse.
 */
package auth;

public class ExtendedCredential extends AuthCredentialBase {
    public ExtendedCredential(
            String code,
            String message,
            AbstractAuthResponse response) {
        super(code, message);
    }
}
