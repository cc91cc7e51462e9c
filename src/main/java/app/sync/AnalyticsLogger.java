package app.sync;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.signin.BaseSignInActivity;
import app.util.AppUtils;

/**
 * Logs a changed course setting (its short key, as stored in the settings, and the new value)
 * for the current course, and uploads it to the signed-in user's cloud copy (cg) as the other
 * setting paths do (SyncManager.uploadSimpleSetting).
 */
public class AnalyticsLogger {

    public void logSetting(Context context, String key, int value) {
        log(context, key, value, value);
    }

    /**
     * A time setting: the value is logged as hour * 60 + minute; the cloud copy takes the array.
     */
    public void logSetting(Context context, String key, int[] time) {
        log(context, key, time != null && time.length > 1 ? time[0] * 60 + time[1] : -1, time);
    }

    private static void log(Context context, String key, int logged, Object value) {
        if (context == null) return;
        Bundle params = new Bundle();
        params.putString("setting", key);
        params.putInt("value", logged);
        params.putInt("course", AppUtils.getCurrentCourseId(context));
        FirebaseAnalytics.getInstance(context).logEvent("setting_changed", params);
        if (context instanceof BaseSignInActivity) {
            new SyncManager().uploadSimpleSetting(context, key, value);
        }
    }
}
