/*
 * Final AuthCredentialBase subtype; the base rejects a null or empty code.
 */
package auth;

public final class OAuthCredential extends AuthCredentialBase {
    public OAuthCredential(
            String code,
            String message) {
        super(code, message);
    }
}
