package callback;

import api.TokenResponse;
import auth.User;

/**
 * Receives the user and the new tokens once a sign-in call has gone through.
 */
public interface LinkResultCallback {
    void onTokenReceived(TokenResponse response, User user);
}
