/*
 * Exception subtype that only forwards its code and message to AuthCredentialBase.
 */
package auth;

public class CustomTokenCredential extends AuthCredentialBase {
    public CustomTokenCredential(
            String code,
            String message) {
        super(code, message);
    }
}
