/*
 * Carries one uploaded earnings entry together with the formatter, the repository, the reference
 * and the "gd" stamp read before the write. When the write completes, successful or not, it
 * queries the an/gd children ordered by ed from one past that stamp, limited to one. It then
 * passes the result to EarningsStateListener, which reads these fields through outer.
 */
package app.sync;

import java.text.Format;

import app.progress3.StreakRepository;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

public class EarningsUploadListener implements OnCompleteListener<Void> {
    /**
     * Holds course, day index and duration in milliseconds, in that order.
     */
    public final long[] entry;
    public final Format dateFormat;
    public final StreakRepository repository;
    public final DatabaseReference reference;
    public final EarningsUploadThread outer;
    public final long lastTimestamp;

    public EarningsUploadListener(EarningsUploadThread outer, long[] entry, Format dateFormat, StreakRepository repository, DatabaseReference reference, long lastTimestamp) {
        this.outer = outer;
        this.entry = entry;
        this.dateFormat = dateFormat;
        this.repository = repository;
        this.reference = reference;
        this.lastTimestamp = lastTimestamp;
    }

    @Override
    public void onComplete(Task<Void> task) {
        ValueEventListener valueEventListener = new EarningsStateListener(this);
        reference.orderByChild("ed").startAt(lastTimestamp + 1).limitToFirst(1).addListenerForSingleValueEvent(valueEventListener);
    }
}
