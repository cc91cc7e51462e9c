/*
 * Stand-in for com.onesignal.OSNotificationReceivedEvent (OneSignal push SDK, not served):
 * completing with the notification shows it in the status bar, completing with null drops it.
 * Tapping it opens the app's launcher activity with the push's data as extras, as the SDK opens the app.
 */
package com.onesignal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Iterator;

/**
 * If complete is never called, this stub never shows the notification, unlike OneSignal, which
 * shows it by itself after a 25-second timeout.
 */
public class OSNotificationReceivedEvent {
    private static final String CHANNEL_ID = "fcm_fallback_notification_channel";
    private static int nextId = 1;

    private final Context context;
    private final OSNotification notification;
    private boolean completed;

    OSNotificationReceivedEvent(Context context, OSNotification notification) {
        this.context = context;
        this.notification = notification;
    }

    public OSNotification getNotification() {
        return notification;
    }

    public synchronized void complete(OSNotification notification) {
        if (completed) return;
        completed = true;
        if (notification == null) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Miscellaneous", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon : android.R.drawable.ic_dialog_info)
                .setContentTitle(notification.title)
                .setContentText(notification.body)
                .setAutoCancel(true);
        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (open != null) {
            if (notification.getAdditionalData() != null) {
                for (Iterator<String> keys = notification.getAdditionalData().keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    Object value = notification.getAdditionalData().opt(key);
                    // The push data reaches the opened app only as extras: Integer values as int,
                    // any other value as its string form.
                    if (value instanceof Integer) open.putExtra(key, (int) value);
                    else open.putExtra(key, String.valueOf(value));
                }
            }
            builder.setContentIntent(PendingIntent.getActivity(context, nextId, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        manager.notify(nextId++, builder.build());
    }
}
