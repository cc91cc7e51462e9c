package auth;

import api.TokenResponse;
import callback.LinkResultCallback;
import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.auth.FirebaseAuth;

public class LinkAccountCallback implements LinkResultCallback {
    public final FirebaseAuth auth;

    public LinkAccountCallback(FirebaseAuth firebaseAuth) {
        this.auth = firebaseAuth;
    }

    @Override
    public final void onTokenReceived(TokenResponse response, User user) {
        // Both arguments must be non-null. The token is attached to the user before auth.updateCurrentUser
        // receives it.
        Preconditions.checkNotNull(response);
        Preconditions.checkNotNull(user);
        user.setTokenResponse(response);
        this.auth.updateCurrentUser(user, response, true);
    }
}
