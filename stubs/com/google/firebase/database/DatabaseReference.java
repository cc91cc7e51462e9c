/*
 * Stand-in for com.google.firebase.database.DatabaseReference (Firebase Realtime Database, not
 * served): a path in the local tree that can be written, read and changed in a transaction.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {
    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, FirebaseDatabase.split(path, pathString));
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        database.write(path, update);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        database.write(path, Collections.<String, Object>singletonMap("/", null));
        return Tasks.forResult(null);
    }

    public void runTransaction(final Transaction.Handler handler) {
        final boolean committed;
        final DataSnapshot snapshot;
        synchronized (database) {
            MutableData data = new MutableData(database.read(path));
            // doTransaction runs once here, on the calling thread and under the database lock, and
            // its result is written as is; the Firebase client may call it several times as the
            // server data changes.
            Transaction.Result result = handler.doTransaction(data);
            committed = result.success;
            if (committed) {
                database.write(path, Collections.singletonMap("/", result.data.getValue()));
            }
            snapshot = new DataSnapshot(this, database.read(path));
        }
        database.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.onComplete(null, committed, snapshot);
            }
        });
    }
}
