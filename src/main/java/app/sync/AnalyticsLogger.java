package app.sync;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.util.AppUtils;

/**
 * Logs a changed course setting (its short key, as stored in the settings, and the new value)
 * for the current course.
 */
public class AnalyticsLogger {

    public void logSetting(Context context, String key, int value) {
        if (context == null) return;
        Bundle params = new Bundle();
        params.putString("setting", key);
        params.putInt("value", value);
        params.putInt("course", AppUtils.getCurrentCourseId(context));
        FirebaseAnalytics.getInstance(context).logEvent("setting_changed", params);
    }

    /**
     * A time setting: the value is logged as hour * 60 + minute.
     */
    public void logSetting(Context context, String key, int[] time) {
        logSetting(context, key, time != null && time.length > 1 ? time[0] * 60 + time[1] : -1);
    }
}
