package auth;

import callback.AuthResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.firebase.auth.FirebaseAuth;

public final class AuthStateCallback implements AuthResultCallback {
    public final FirebaseAuth auth;
    public final User user;

    @Override
    public final void onSuccess() {
            // Acts only when the current user's email matches this user's email,
            // ignoring case.
            if (this.auth.getCurrentUser() != null && this.auth.getCurrentUser().getEmail() != null
                    && this.auth.getCurrentUser().getEmail().equalsIgnoreCase(this.user.getEmail())) {
                this.auth.signOut();
            }
    }

    @Override
    public final void onFailure(Status status) {
        int statusCode = status.getStatusCode();
            // Only these three status codes lead to auth.signOut(). Any other failure is ignored.
            if (statusCode == 17011 || statusCode == 17021 || statusCode == 17005) {
                this.auth.signOut();
            }
    }

    public AuthStateCallback(FirebaseAuth firebaseAuth, User user) {
        this.auth = firebaseAuth;
        this.user = user;
    }
}
