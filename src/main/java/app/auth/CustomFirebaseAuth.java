package app.auth;

import com.google.firebase.auth.FirebaseAuth;

/**
 * Only forwards the app to FirebaseAuth and adds no behaviour of its own.
 */
public final class CustomFirebaseAuth extends FirebaseAuth {
    public CustomFirebaseAuth(og.d_2 firebaseApp) {
        super(firebaseApp);
    }
}
