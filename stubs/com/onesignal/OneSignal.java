/*
 * Stand-in for the OneSignal push SDK (com.onesignal:OneSignal), which no registry serves. There is
 * no push service here: receiveNotification is this stand-in's entry for a push that arrives (a run
 * or test calls it). Like the SDK, it hands the notification to the app's extension class named by
 * the manifest meta-data "com.onesignal.NotificationServiceExtension", and shows it when the
 * extension completes with it.
 */
package com.onesignal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.json.JSONObject;

public class OneSignal {
    public interface OSRemoteNotificationReceivedHandler {
        void remoteNotificationReceived(Context context, OSNotificationReceivedEvent notificationReceivedEvent);
    }

    public static void receiveNotification(Context context, String title, String body, JSONObject additionalData) {
        OSNotificationReceivedEvent event = new OSNotificationReceivedEvent(context, new OSNotification(title, body, additionalData));
        OSRemoteNotificationReceivedHandler extension = extension(context);
        if (extension != null) {
            extension.remoteNotificationReceived(context, event);
        } else {
            event.complete(event.getNotification());
        }
    }

    private static OSRemoteNotificationReceivedHandler extension(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            String name = metaData != null ? metaData.getString("com.onesignal.NotificationServiceExtension") : null;
            return name != null ? (OSRemoteNotificationReceivedHandler) Class.forName(name).newInstance() : null;
        } catch (PackageManager.NameNotFoundException | ReflectiveOperationException e) {
            return null;
        }
    }
}
