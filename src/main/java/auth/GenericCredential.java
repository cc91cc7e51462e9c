/*
 * Final exception subtype that passes code and message straight to AuthCredentialBase.
 */
package auth;

public final class GenericCredential extends AuthCredentialBase {
    public GenericCredential(
            String code,
            String message) {
        super(code, message);
    }
}
