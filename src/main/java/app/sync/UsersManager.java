package app.sync;

import android.content.Context;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;

import java.util.HashMap;
import java.util.Map;

/**
 * The signed-in user's record at v1/users/<uid>/is/cc, beside the native language that
 * SyncManager keeps there under "tr".
 */
public class UsersManager {

    public final Context context;

    public UsersManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Stores the current course under "cl" with the server time; nothing without a signed-in user.
     */
    public void updateCurrentLanguage(Context context, int courseId) {
        String uid = FirebaseAuth.getInstance().getUid();
        if (uid == null) {
            return;
        }
        Map<String, Object> update = new HashMap<>();
        update.put("/cl/id/", courseId);
        update.put("/cl/ed/", ServerValue.TIMESTAMP);
        FirebaseDatabase.getInstance().getReference("v1").child("users").child(uid).child("is").child("cc").updateChildren(update);
    }
}
