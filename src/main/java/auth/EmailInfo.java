/*
 * Builds a CustomTokenCredential from an access token and a refresh token.
 */
package auth;

public final class EmailInfo extends CustomTokenCredential {
    public EmailInfo(String accessToken, String refreshToken, String providerId) {
        super(accessToken, refreshToken);
    }
}
