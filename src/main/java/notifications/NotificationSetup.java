package notifications;

import android.content.Context;

/**
 * Sets up local notifications when the app starts: their folder and channels.
 */
public class NotificationSetup {

    public void setup(Context context) {
        new BaseNotificationScheduler().prepareNotifications(context);
    }
}
