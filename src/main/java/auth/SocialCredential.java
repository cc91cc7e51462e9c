/*
 * AuthCredentialBase subtype that forwards code and message; an empty code throws.
 */
package auth;

public class SocialCredential extends AuthCredentialBase {
    public SocialCredential(
            String code,
            String message) {
        super(code, message);
    }
}
