/*
 * Turns a broadcast carrying a title, a message and an int code into a posted notification;
 * tapping it opens MainActivity with the same code. The code also picks the channel and serves as
 * both the PendingIntent request code and the notification id.
 */
package com.norvotix.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.norvotix.activities.MainActivity;
import com.norvotix.turkish.R;

import compat.DrawableLoader;
import notifications.BaseNotificationScheduler;

/**
 * Posts a scheduled notification (title, message and code in the extras). Tapping it opens
 * MainActivity with the code under CODE, which MainActivity acts on (111 = the offer
 * notification).
 */
public class NotificationPublisher extends BroadcastReceiver {
    public static final String CODE = "notification_code";
    public static final String TITLE = "notification_title";
    public static final String MESSAGE = "notification_message";

    @Override
    public void onReceive(Context context, Intent intent) {
        int code = intent.getIntExtra(CODE, 0);
        String title = intent.getStringExtra(TITLE);
        String message = intent.getStringExtra(MESSAGE);
        // Without both texts nothing is posted; a missing code is read as 0.
        if (title == null || message == null) return;

        Intent open = new Intent(context, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        open.putExtra(CODE, code);
        // Using the code as request code gives each code its own PendingIntent;
        // FLAG_UPDATE_CURRENT puts the new extras into one that already exists for that code.
        PendingIntent contentIntent = PendingIntent.getActivity(context, code, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        BaseNotificationScheduler scheduler = new BaseNotificationScheduler();
        scheduler.prepareNotifications(context);
        // Code 111 goes to the DISCOUNT channel, every other code to REVIEW.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, scheduler.getChannelId(code == 111 ? "DISCOUNT" : "REVIEW"))
                .setAutoCancel(true)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_stat_logo)
                .setColor(DrawableLoader.getColor(context, R.color.orange_app_base_color))
                .setContentIntent(contentIntent);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // Notifying with the code as id replaces an earlier notification of the same code
            // instead of adding a second one.
            manager.notify(code, builder.build());
        }
    }
}
