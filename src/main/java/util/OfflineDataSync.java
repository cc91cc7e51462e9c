/*
 * Finds which of apps 2 and 3 still have changed progress rows for the current course, then
 * uploads them with one SyncTask each, run in parallel. running counts the tasks not yet finished.
 * Each task's callback lowers it through finishOne, and the listener is told when it reaches zero.
 */
package util;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.norvotix.utils.UploadParams;

import java.util.ArrayList;

import app.database.UserDataDatabase;
import app.sync.SyncTask;
import app.util.AppUtils;

/**
 * Progress made while the server could not be reached: word (2) and phrase (3) rows of the
 * current course still marked changed. Uploading runs a SyncTask per app; the listener hears when
 * all have finished.
 */
public class OfflineDataSync {

    public interface Listener {
        void onSuccess();
    }

    public Listener listener;
    public int running;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The apps (2, 3) with changed rows in the current course.
     */
    public ArrayList<Integer> getPendingData(Context context) {
        ArrayList<Integer> apps = new ArrayList<>();
        for (int appId = 2; appId <= 3; appId++) {
            // limit 1 makes the query an existence check; one row is enough to add the app.
            Cursor cursor = UserDataDatabase.getInstance(context).query("Select id from " + AppUtils.getProgressTableName(context, appId) + " where languageID = ? and changed = 1 limit 1",
                    new String[]{String.valueOf(AppUtils.getCurrentCourseId(context))});
            // A null cursor counts as nothing pending.
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    apps.add(appId);
                }
                cursor.close();
            }
        }
        return apps;
    }

    public boolean hasPendingData(Context context) {
        return !getPendingData(context).isEmpty();
    }

    public void upload(Context context, ArrayList<Integer> apps, UploadParams params) {
        // Set to the full count before any task starts, so a task that ends early cannot bring it
        // to zero. With an empty list no task runs and the listener is never called.
        running = apps.size();
        for (int appId : apps) {
            SyncTask task = new SyncTask(context);
            task.setCallback(new SyncTask.Callback() {
                @Override
                public void onSuccess(boolean hasRemoteProgress) {
                    finishOne();
                }

                // Cancellation also counts as finished, so the listener still hears onSuccess once
                // every task has ended.
                @Override
                public void onCancelled() {
                    finishOne();
                }
            });
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params.courseId, appId, 3);
        }
    }

    /**
     * synchronized makes the decrement and the zero check one step under this object's lock.
     */
    public final synchronized void finishOne() {
        running--;
        if (running == 0 && listener != null) {
            listener.onSuccess();
        }
    }
}
