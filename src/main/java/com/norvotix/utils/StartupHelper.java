package com.norvotix.utils;

import android.app.Activity;

import notifications.NotificationScheduler;

/**
 * Work started once the main screen is ready: the push texts of the current course are synced
 * and the local notification alarms scheduled from them.
 */
public class StartupHelper {

    public void start(Activity activity) {
        new NotificationScheduler().fetchPushConfig(activity);
    }
}
