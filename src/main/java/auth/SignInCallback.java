/*
 * Token callback that forwards the user and token to FirebaseAuth.updateCurrentUser with both
 * flags true, and signs out on three failure codes.
 */
package auth;

import api.TokenResponse;
import callback.TokenResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.firebase.auth.FirebaseAuth;

public final class SignInCallback implements TokenResultCallback {
    public final FirebaseAuth auth;

    public SignInCallback(FirebaseAuth firebaseAuth) {
        this.auth = firebaseAuth;
    }

    @Override
    public final void onTokenReceived(TokenResponse response, User user) {
        // Passes user and response as received; the token is not first stored on the user here.
        FirebaseAuth.updateCurrentUser(this.auth, user, response, true, true);
    }

    @Override
    public final void onFailure(Status status) {
        int statusCode = status.getStatusCode();
            // For any other status code, signOut is not called.
            if (statusCode == 17011 || statusCode == 17021 || statusCode == 17005) {
                this.auth.signOut();
            }
    }
}
