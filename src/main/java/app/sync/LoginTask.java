package app.sync;

import android.content.Context;
import android.os.AsyncTask;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.lang.ref.WeakReference;

/**
 * Looks up the signed-in user's sync data at v1/users/<uid>: a user with data is reported with
 * onResult(true), a user without any (a first login) with onDone, a failed read with
 * onResult(false). The parameter is the caller's sync mode, which only the caller uses.
 */
public class LoginTask extends AsyncTask<Integer, Void, Void> {

    public interface Callback {
        void onDone();

        void onResult(boolean isDone);
    }

    public final WeakReference<Context> contextRef;
    public Callback listener;

    public LoginTask(Context context) {
        this.contextRef = new WeakReference<>(context.getApplicationContext());
    }

    public void setListener(Callback listener) {
        this.listener = listener;
    }

    @Override
    public Void doInBackground(Integer... mode) {
        String uid = FirebaseAuth.getInstance().getUid();
        if (uid == null) {
            return null;
        }
        final DatabaseReference reference = FirebaseDatabase.getInstance().getReference("v1").child("users").child(uid);
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                boolean exists = snapshot.getValue() != null;
                if (listener != null) {
                    if (exists) {
                        listener.onResult(true);
                    } else {
                        listener.onDone();
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                if (listener != null) {
                    listener.onResult(false);
                }
            }
        });
        return null;
    }
}
