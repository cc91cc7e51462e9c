/*
 * Runs the remote config sync on a background thread and posts the outcome to the optional
 * callback on the main thread. It blocks on fetch and activation, then writes each known key into
 * AppPreferences. Because AsyncTask allows one execute per instance, startSync can be called only
 * once per task.
 */
package config;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.lang.ref.WeakReference;
import java.util.Map;

import app.util.AppPreferences;

/**
 * Fetches and activates the remote config, then stores every parameter ConfigManager lists
 * (a parameter the config does not have gets its default). The callback learns whether new
 * values were activated.
 */
public class ConfigSyncTask extends AsyncTask<Void, Void, Boolean> {

    public interface SyncCallback {
        void onResult(boolean synced);
    }

    /**
     * Held weakly; if the Context has been released by the time the fetch returns, the task ends
     * with false and writes nothing.
     */
    private final WeakReference<Context> contextRef;
    private SyncCallback callback;

    public ConfigSyncTask(Context context) {
        contextRef = new WeakReference<>(context);
    }

    public void setCompletionCallback(SyncCallback callback) {
        this.callback = callback;
    }

    public void startSync() {
        execute();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
            // Tasks.await blocks this worker thread until the fetch and activation finish. A
            // failure throws and lands in the catch, which returns false.
            Boolean activated = Tasks.await(remoteConfig.fetchAndActivate());
            Context context = contextRef.get();

            if (context == null) return false;

            for (Map.Entry<String, String> entry : ConfigManager.getInstance().getConfig().entrySet()) {
                String value = remoteConfig.getString(entry.getKey());
                // A key the remote config lacks reads back as an empty string, so the key still
                // gets its default from ConfigManager.
                AppPreferences.setRemoteConfigJson(context, entry.getKey(), value != null && !value.isEmpty() ? value : entry.getValue());
            }
            // Values are stored even when nothing new was activated, so an unchanged config still
            // refreshes the preferences but reports false.
            return activated != null && activated;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean synced) {
        // Runs on the main thread; with no callback set, the outcome is dropped.
        if (callback != null) {
            callback.onResult(synced);
        }
    }
}
