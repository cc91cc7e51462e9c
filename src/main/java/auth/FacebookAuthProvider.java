/*
 * Static factory that wraps a token, which must be non-empty, in a FacebookAuthCredential.
 */
package auth;

public class FacebookAuthProvider {
    public static AuthCredential credential(String token) {
        return new FacebookAuthCredential(token);
    }
}
