/*
 * Static factory that wraps a non-empty token in a PlayGamesAuthCredential.
 */
package auth;

public class PlayGamesAuthProvider {
    public static AuthCredential credential(String token) {
        return new PlayGamesAuthCredential(token);
    }
}
