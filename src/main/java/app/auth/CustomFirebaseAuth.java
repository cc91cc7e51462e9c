/*
 * FirebaseAuth subclass that only passes the given FirebaseApp to the superclass constructor.
 */
package app.auth;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;

public final class CustomFirebaseAuth extends FirebaseAuth {
    public CustomFirebaseAuth(FirebaseApp firebaseApp) {
        super(firebaseApp);
    }
}
