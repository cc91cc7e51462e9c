/*
 * For each requested type, uploads the course's rows flagged changed under the type's node, clears
 * the flag, then reads the node once and inserts items missing locally with the remote values.
 * pending counts the outstanding reads; each read calls finishOne, and the last one reports
 * onSuccess with whether any remote item was seen, or onCancelled if any read failed. Without a
 * context, user or connection the task cancels itself and its onCancelled override reports it.
 * Existing local rows are never overwritten by downloaded values.
 */
package app.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import app.database.ProgressDatabaseHelper;
import app.database.UserDataDatabase;
import app.util.AppPreferences;
import app.util.AppUtils;

/**
 * Synchronises the signed-in user's word (type 2) and phrase (type 3) progress of a course with
 * v1/users/<uid>/wp/<course>_<type>/<item id>: changed local rows are uploaded, and items stored
 * only remotely are added locally. Parameters: course, type, mode; a single parameter (the mode)
 * syncs both types of the current course. Without a signed-in user or a connection it is cancelled.
 */
public class SyncTask extends AsyncTask<Integer, Void, Void> {

    public interface Callback {
        void onSuccess(boolean hasRemoteProgress);

        void onCancelled();
    }

    /**
     * The order fixes both the cursor index (column i is read at i + 1) and the remote child
     * names; every value is handled as a long.
     */
    public static final String[] COLUMNS = {"gamesPlayedStatus", "gamesBestAnswerStatus", "gamesLastAnswerStatus", "activityState",
            "activityCorrectAnswerDate", "activityCycle", "activityExpiration", "learnedDay", "isKnow"};

    public final WeakReference<Context> contextRef;
    public Callback callback;
    /**
     * Reads still outstanding; set before any read starts and counted down in finishOne.
     */
    public int pending;
    /**
     * Becomes true when any remote item is seen for any type.
     */
    public boolean hasRemoteProgress;
    /**
     * One failed read makes the whole run report onCancelled.
     */
    private boolean failed;

    public SyncTask(Context context) {
        this.contextRef = new WeakReference<>(context.getApplicationContext());
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public Void doInBackground(Integer... params) {
        Context context = contextRef.get();
        String uid = FirebaseAuth.getInstance().getUid();
        // After cancel(false) AsyncTask calls onCancelled() on the main thread instead of
        // onPostExecute.
        if (context == null || uid == null || !AppUtils.isOnline(context)) {
            cancel(false);
            return null;
        }
        // Example: (5, 3, 0) syncs course 5, type 3 only; fewer than three values, e.g. (0), sync
        // both types of the current course.
        int courseId = params.length >= 3 ? params[0] : AppUtils.getCurrentCourseId(context);
        int[] types = params.length >= 3 ? new int[]{params[1]} : new int[]{2, 3};
        // Set before any read starts, because finishOne compares it with zero when each listener
        // fires.
        pending = types.length;
        for (int type : types) {
            // Example: course 5 and type 2 give v1/users/<uid>/wp/5_2.
            DatabaseReference reference = FirebaseDatabase.getInstance().getReference("v1").child("users").child(uid).child("wp").child(courseId + "_" + type);
            // upload works on the database in this call; download's listener runs later.
            upload(context, reference, courseId, type);
            download(context, reference, courseId, type);
        }
        return null;
    }

    public final void upload(Context context, DatabaseReference reference, int courseId, int type) {
        ProgressDatabaseHelper db = UserDataDatabase.getInstance(context);
        String table = AppUtils.getProgressTableName(context, type);
        Map<String, Object> update = new HashMap<>();
        Cursor cursor = db.query("Select p_WP_ID, " + TextUtils.join(", ", COLUMNS) + " from " + table + " where languageID = ? and changed = 1",
                new String[]{String.valueOf(courseId)});
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    for (int i = 0; i < COLUMNS.length; i++) {
                        // Keys look like "/12/activityCycle"; updateChildren writes only these
                        // paths and leaves other children of the item as they are.
                        update.put("/" + cursor.getInt(0) + "/" + COLUMNS[i], cursor.getLong(i + 1));
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        // With no changed rows nothing is written and no flag is reset.
        if (!update.isEmpty()) {
            reference.updateChildren(update);
            ContentValues values = new ContentValues();
            values.put("changed", 0);
            // The flags are cleared as soon as the update is issued; its completion is not
            // awaited.
            db.updateRows(table, values, "languageID = ? and changed = 1", new String[]{String.valueOf(courseId)});
        }
    }

    public final void download(final Context context, DatabaseReference reference, final int courseId, final int type) {
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                ProgressDatabaseHelper db = UserDataDatabase.getInstance(context);
                String table = AppUtils.getProgressTableName(context, type);
                // Every remote child sets the flag, even one already stored locally.
                for (DataSnapshot item : snapshot.getChildren()) {
                    hasRemoteProgress = true;
                    Cursor cursor = db.query("Select id from " + table + " where languageID = ? and p_WP_ID = ?", new String[]{String.valueOf(courseId), item.getKey()});
                    boolean stored = cursor != null && cursor.getCount() > 0;
                    if (cursor != null) {
                        cursor.close();
                    }
                    // Only items missing locally are inserted, with changed 0 so they are not
                    // uploaded back; a missing remote column becomes 0.
                    if (!stored) {
                        ContentValues values = new ContentValues();
                        values.put("languageID", courseId);
                        values.put("p_WP_ID", Integer.parseInt(item.getKey()));
                        values.put("changed", 0);
                        for (String column : COLUMNS) {
                            Object value = item.child(column).getValue();
                            // Values go through text to a long, e.g. a remote 3 becomes 3L.
                            values.put(column, value != null ? Long.parseLong(String.valueOf(value)) : 0L);
                        }
                        db.insertRow(table, null, values);
                    }
                }
                // Recorded per course and type only after a successful read.
                AppPreferences.markSynchronized(context, courseId, type);
                finishOne();
            }

            @Override
            public void onCancelled(DatabaseError error) {
                failed = true;
                finishOne();
            }
        });
    }

    /**
     * synchronized so the decrement and the test act as one step; with two types the first call
     * leaves 1 and reports nothing, the second reaches 0 and reports.
     */
    public final synchronized void finishOne() {
        pending--;
        if (pending == 0 && callback != null) {
            if (failed) {
                callback.onCancelled();
            } else {
                callback.onSuccess(hasRemoteProgress);
            }
        }
    }

    @Override
    public void onCancelled() {
        if (callback != null) {
            callback.onCancelled();
        }
    }
}
