/*
 * Runs one SyncTask and reports its outcome to an optional ProgressCallback. startSync reports the
 * download start before the task runs; on success the remaining four steps are reported together
 * in order, and a cancelled task reports onCancel. The boolean results of the callbacks are not
 * read.
 */
package app.sync;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Transfers one app's progress of a course with the server through SyncTask and reports the
 * steps: start of download, downloaded, start of upload, uploaded, end; onCancel when there is no
 * signed-in user or connection.
 */
public class DownloadManager {

    public interface ProgressCallback {
        boolean onStartDownload(int courseId, int appId);

        boolean onDownloaded(int courseId, int appId);

        boolean onStartUpload(int courseId, int appId);

        boolean onUploaded(int courseId, int appId, boolean endSuccessfully);

        boolean onEndSuccessfully(int courseId, int appId);

        boolean onCancel(int courseId, int appId);
    }

    public ProgressCallback callback;

    public void setProgressCallback(ProgressCallback callback) {
        this.callback = callback;
    }

    /**
     * The three values go to SyncTask as course, type and mode, so only appId's type of courseId
     * is synced.
     */
    public void startSync(Context context, final int courseId, final int appId, int priority) {
        if (callback != null) {
            callback.onStartDownload(courseId, appId);
        }
        SyncTask task = new SyncTask(context);
        task.setCallback(new SyncTask.Callback() {
            @Override
            public void onSuccess(boolean hasRemoteProgress) {
                if (callback != null) {
                    callback.onDownloaded(courseId, appId);
                    callback.onStartUpload(courseId, appId);
                    // Always reported as true; hasRemoteProgress from the task is not passed on.
                    callback.onUploaded(courseId, appId, true);
                    callback.onEndSuccessfully(courseId, appId);
                }
            }

            @Override
            public void onCancelled() {
                if (callback != null) {
                    callback.onCancel(courseId, appId);
                }
            }
        });
        // The thread pool executor lets this run alongside other AsyncTasks instead of queuing
        // behind them.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, courseId, appId, priority);
    }
}
