/*
 * Wraps an email and password in an EmailCredential, returned as an AuthCredential.
 */
package auth;

public class CredentialFactory {

    public static AuthCredential createCredential(String email, String password) {
        return new EmailCredential(email, password);
    }
}
