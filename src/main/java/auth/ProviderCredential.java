/*
 * Final AuthCredentialBase subtype; the base rejects a null or empty code.
 */
package auth;

public final class ProviderCredential extends AuthCredentialBase {
    public ProviderCredential(
            String code,
            String message) {
        super(code, message);
    }
}
