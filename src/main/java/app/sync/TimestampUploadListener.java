/*
 * Runs after the write in uploadSetting completes, successful or not, and reads the cg node once
 * so that TimestampReadListener can save its ed stamp. It keeps the context for that listener's
 * online check and preference write.
 */
package app.sync;

import android.content.Context;

import com.google.firebase.database.DatabaseReference;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class TimestampUploadListener implements OnCompleteListener<Void> {
    public final Object value;
    public final Context context;
    public final DatabaseReference ref;

    public TimestampUploadListener(CloudSync thisObj, Object value, Context context, DatabaseReference ref) {
        this.value = value;
        this.context = context;
        this.ref = ref;
    }

    @Override
    public void onComplete(Task<Void> task) {
        TimestampReadListener listener = new TimestampReadListener(this);
        ref.addListenerForSingleValueEvent(listener);
    }
}
