/*
 * Receives the two PendingIntents that AlarmReceiver attaches to its notifications. For the
 * "close_notification" action it logs a dismiss, re-arms the alarm for every type except
 * COMPLETEDAILY, and cancels the notification. For any other action it logs an open, cancels the
 * notification and starts SplashActivity with the alarm action and the navigation value. Opening a
 * DAILYREMINDER also updates two stored values through the scheduler.
 */
package com.norvotix.utils.notifications;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.util.AppUtils;

import com.norvotix.activities.SplashActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import notifications.NotificationScheduler;
import notifications.BaseNotificationScheduler;

public class ButtonsReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {

        FirebaseCrashlytics.getInstance()
                .setCustomKey("vooienrvlev", " " + (intent != null && intent.getAction() != null));

        if (intent != null && intent.getAction() != null) {

            String type = intent.getStringExtra("type");
            // -1 and 0 stand for an absent extra. The close intent carries no "action" extra, so
            // it reads -1.
            int id = intent.getIntExtra("id", -1);
            int notificationID = intent.getIntExtra("notificationID", 0);
            int action = intent.getIntExtra("action", -1);


            if (intent.getAction().equalsIgnoreCase("close_notification")) {

                // Without type and id, logging and rescheduling are skipped, but the notification
                // is still cancelled.
                if (type != null && id != -1) {

                    NotificationScheduler pushScheduler = new NotificationScheduler();

                    pushScheduler.logNotificationEvent(context, "appnotification_dismiss  ", type + "_" + id, type.toLowerCase());

                    if (!type.equalsIgnoreCase("COMPLETEDAILY")) {
                        int courseId = AppUtils.getCurrentCourseId(context);

                        // The "later" alarm time is computed with mode 3, which differs from the
                        // mode 2 that AlarmReceiver uses for disabled types.
                        pushScheduler.createAlarm(context, type, courseId, id,
                                pushScheduler.getAction(type),
                                pushScheduler.getAlarmTime(context, type, courseId, id, 3));
                    }
                }

                FirebaseCrashlytics.getInstance()
                        .setCustomKey("vooienrvlev", "close notificationId: " + notificationID);

                NotificationManager notificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);

                if (notificationManager != null) { // close intent
                    notificationManager.cancel(notificationID);
                }
            } else { // open intent

                BaseNotificationScheduler pushScheduler = new NotificationScheduler();

                if (type != null && id != -1) {
                    pushScheduler.logNotificationEvent(context, "appnotification_open  ", type + "_" + id, type.toLowerCase());
                }

                FirebaseCrashlytics.getInstance()
                        .setCustomKey("vooienrvlev", "open intent: " + notificationID);

                NotificationManager notificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);

                if (notificationManager != null) {
                    notificationManager.cancel(notificationID);
                }

                // The alarm action and the REVIEW navigation value (1, 2 or -1) are handed to
                // SplashActivity.
                Intent openMainIntent = new Intent(context, SplashActivity.class);
                openMainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                openMainIntent.setAction(intent.getAction());
                openMainIntent.putExtra("action", action);

                context.startActivity(openMainIntent);


                if (type != null && type.equalsIgnoreCase("DAILYREMINDER")) {
                    // Copies the stored "expression" value into "expression_prefer" and sets
                    // "daily_state" to 2 after the activity has been started.
                    pushScheduler.putIntValue(context, "expression_prefer",
                            pushScheduler.getIntValue(context, "expression"));
                    pushScheduler.putIntValue(context, "daily_state", 2);

                }
            }
        }
    }



}
