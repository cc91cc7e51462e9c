/*
 * Token callback. On success it stores the received token on the user, then passes both to
 * FirebaseAuth.updateCurrentUser with two true flags. On failure it signs the FirebaseAuth
 * instance out for four status codes and does nothing for any other code.
 */
package auth;

import api.TokenResponse;
import callback.TokenResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.auth.FirebaseAuth;

public final class ReauthCallback implements TokenResultCallback {
    public final FirebaseAuth auth;
    public ReauthCallback(FirebaseAuth firebaseAuth) {
        this.auth = firebaseAuth;
    }

    @Override
    public final void onTokenReceived(TokenResponse response, User user) {
        // A null response or user throws NullPointerException before any state changes.
        Preconditions.checkNotNull(response);
        Preconditions.checkNotNull(user);
        // The token is stored on the user before FirebaseAuth.updateCurrentUser receives them.
        user.setTokenResponse(response);
        FirebaseAuth.updateCurrentUser(this.auth, user, response, true, true);
    }

    @Override
    public final void onFailure(Status status) {
        int statusCode = status.getStatusCode();
            // The three codes that SignInCallback checks, plus 17091; any other code leaves
            // signOut uncalled.
            if (statusCode == 17011 || statusCode == 17021 || statusCode == 17005 || statusCode == 17091) {
                this.auth.signOut();
            }
    }
}
