/*
 * Reads back a settings stamp after the multi-path write in uploadSettings completes, successful
 * or not. It queries the cg groups ordered by ed, keeps only the first (the smallest stamp), and
 * lets TimestampValueListener store it under "cg".
 */
package app.sync;

import android.content.Context;

import com.google.firebase.database.DatabaseReference;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class ConfirmTimestampListener implements OnCompleteListener<Void> {
    public final String speedText;
    public final Context context;
    public final DatabaseReference ref;

    public ConfirmTimestampListener(CloudSync cloudSync, String speedText, Context context, DatabaseReference ref) {
        this.speedText = speedText;
        this.context = context;
        this.ref = ref;
    }

    @Override
    public void onComplete(Task<Void> task) {
        TimestampValueListener listener = new TimestampValueListener(this);
        ref.orderByChild("ed").limitToFirst(1).addListenerForSingleValueEvent(listener);
    }
}
