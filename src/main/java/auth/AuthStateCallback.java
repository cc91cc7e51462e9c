package auth;

import callback.AuthResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.firebase.auth.FirebaseAuth;

public final class AuthStateCallback implements AuthResultCallback {
    public final FirebaseAuth auth;
    public final User user;

    @Override
    public final void onSuccess() {
            // Acts only when FirebaseAuth.D gives a value whose email matches this user's email,
            // ignoring case.
            if (FirebaseAuth.D(this.auth) != null && FirebaseAuth.D(this.auth).getEmail().equalsIgnoreCase(
                    this.user.getEmail())) {
                this.auth.r();
            }
    }

    @Override
    public final void onFailure(Status status) {
        int statusCode = status.getStatusCode();
            // Only these three status codes lead to auth.n(). Any other failure is ignored.
            if (statusCode == 17011 || statusCode == 17021 || statusCode == 17005) {
                this.auth.n();
            }
    }

    public AuthStateCallback(FirebaseAuth firebaseAuth, User user) {
        this.auth = firebaseAuth;
        this.user = user;
    }
}
