/*
 * Robolectric tests that drive the app's local and push notification flows, checking what the
 * shadow NotificationManager, AlarmManager and started activities record. setUp clears
 * process-wide singletons and writes a per-course JSON of notification texts, so posted
 * notifications have titles to show. For local types, fireScheduledAlarm sets an alarm through
 * NotificationScheduler, and scheduledAlarm pulls that alarm's saved intent back out, which is
 * then handed straight to AlarmReceiver. Taps and action buttons are replayed by passing a
 * PendingIntent's saved intent to ButtonsReceiver. Push tests feed OneSignal.receiveNotification
 * directly and count what stays posted.
 */
package com.norvotix.utils.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import com.norvotix.activities.MainActivity;
import com.norvotix.activities.SplashActivity;
import com.onesignal.OneSignal;

import java.io.File;
import java.io.FileWriter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import app.dashboard.FreshInstall;
import app.database.SubscriptionDatabase;
import app.progress3.SettingsStore;
import app.util.AppPreferences;
import app.util.AppUtils;
import notifications.NotificationScheduler;

/**
 * Leaving the dashboard schedules the daily reminder; a local notification scheduled by
 * NotificationScheduler fires through AlarmReceiver, is posted, and its tap goes through
 * ButtonsReceiver to SplashActivity with the type's action.
 * OneSignal pushes pass OneSignalNotificationService, which drops offers already bought.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private Application context;
    private NotificationManager notificationManager;

    @Before
    public void setUp() throws Exception {
        FreshInstall.resetProcess();
        context = ApplicationProvider.getApplicationContext();
        // The app's singletons would otherwise outlive the test's application.
        SettingsStore.instance = null;
        // Closed before the reference is dropped, so the previous test's database connection is
        // not left open behind the new one.
        if (SubscriptionDatabase.instance != null) SubscriptionDatabase.instance.close();
        SubscriptionDatabase.instance = null;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The texts the app downloads from storage into filesDir/notifications/<course>.
        File dir = new File(context.getFilesDir(), "notifications");
        dir.mkdirs();
        // Only SHARE and TRIAL keys exist because those are the only types fired here; a SHARE
        // post is expected to carry "Share title" from this map.
        JSONObject texts = new JSONObject()
                .put("SHARE_1_TITLE", "Share title").put("SHARE_1_MESSAGE", "Share message")
                .put("TRIAL_1_TITLE", "Trial title").put("TRIAL_1_MESSAGE", "Trial message");
        // The file is named by the current course id so it matches the course AppUtils reports;
        // try-with-resources flushes and closes it before any test runs.
        try (FileWriter w = new FileWriter(new File(dir, String.valueOf(AppUtils.getCurrentCourseId(context))))) {
            w.write(texts.toString());
        }
    }

    /** Fires the alarm that NotificationScheduler set, as AlarmManager would. */
    private void fireScheduledAlarm(String type) {
        NotificationScheduler scheduler = new NotificationScheduler();
        // Due a moment ago, as when AlarmManager delivers it.
        scheduler.createAlarm(context, type, 0, 1, scheduler.getAction(type), System.currentTimeMillis() - 1000L);
        // AlarmReceiver is called directly with the intent the alarm carries, so the test does not
        // wait for the shadow clock to deliver it.
        new AlarmReceiver().onReceive(context, scheduledAlarm(type));
    }

    /** The intent of the alarm set for the type. */
    private Intent scheduledAlarm(String type) {
        Intent found = null;
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // The loop keeps the last match rather than stopping at the first, so when several alarms
        // carry the type, the one listed last is returned.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (type.equals(intent.getStringExtra("type"))) found = intent;
        }
        // Fails the test when no alarm carries the type, so callers never receive null.
        assertNotNull(found);
        return found;
    }

    @Test
    public void shareReminderIsPostedAndItsTapOpensSplashWithShareAction() {
        fireScheduledAlarm("SHARE");

        assertEquals(1, shadowOf(notificationManager).size());
        Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
        assertEquals("Share title", notification.extras.getString(Notification.EXTRA_TITLE));

        // The saved intent is what the system would broadcast on a tap; handing it to
        // ButtonsReceiver stands in for that tap.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        new ButtonsReceiver().onReceive(context, tap);

        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("open_share", started.getAction());
        // Zero after the tap shows the receiver also cancels the notification, not only starts the
        // activity.
        assertEquals(0, shadowOf(notificationManager).size());
    }

    @Test
    public void leavingTheDashboardSchedulesTheDailyReminder() {
        // setup, pause and stop take the activity to its stopped state, where the reminder alarm
        // is expected to exist.
        Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class)).setup().pause().stop();

        Intent alarm = scheduledAlarm("DAILYREMINDER");
        assertEquals(AlarmReceiver.class.getName(), alarm.getComponent().getClassName());
    }

    @Test
    public void remindLaterCancelsTheNotificationAndReArmsTheSameType() {
        fireScheduledAlarm("SHARE");
        Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);

        // First action of a SHARE notification is "share later".
        Intent later = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        new ButtonsReceiver().onReceive(context, later);

        assertEquals(0, shadowOf(notificationManager).size());
        Intent rearmed = scheduledAlarm("SHARE");
        assertEquals("open_share", rearmed.getAction());
        assertTrue(new NotificationScheduler().isAlarmScheduled(context, "SHARE", AppUtils.getCurrentCourseId(context), 1));
    }

    @Test
    public void trialReminderIsShownOnlyToUnpaidUsers() {
        fireScheduledAlarm("TRIAL");
        assertEquals(1, shadowOf(notificationManager).size());
        // Clearing the posted notification and the alarm, created with the same 0 and 1 arguments,
        // lets the second fire start from a count of zero.
        notificationManager.cancelAll();
        new NotificationScheduler().cancelAlarm(context, "TRIAL", 0, 1);

        // Set paid by test code: a stored subscription row for all courses.
        SettingsStore.getInstance(context).saveRow(0, "com.fel.all.subscription.12month", 1, 12, null, "token", true, 1);
        // Same type fired again, now with a subscription row stored, so the expected count drops
        // from 1 to 0.
        fireScheduledAlarm("TRIAL");
        assertEquals(0, shadowOf(notificationManager).size());
    }

    @Test
    public void offerPushIsShownUntilThatOfferIsBought() throws Exception {
        JSONObject offer30 = new JSONObject().put("offer", "30");
        OneSignal.receiveNotification(context, "Offer", "30% off", offer30);
        assertEquals(1, shadowOf(notificationManager).size());

        // The store's purchase history, as BillingManager records it.
        AppPreferences.addUserPurchase(context, "com.fel.all.subscription.12month.30off");
        // The identical push arrives after the purchase is recorded; the count stays 1, meaning
        // the first notification remains and the second was not added.
        OneSignal.receiveNotification(context, "Offer", "30% off", offer30);
        assertEquals(1, shadowOf(notificationManager).size());
    }

    /** Tapping a shown push opens the launcher activity, SplashActivity, with the push's data. */
    @Test
    public void tappedPushOpensSplashWithItsData() throws Exception {
        OneSignal.receiveNotification(context, "Offer", "30% off", new JSONObject().put("offer", "30").put("action", 2));
        // send() delivers the content intent as a tap on the shown push would.
        shadowOf(notificationManager).getAllNotifications().get(0).contentIntent.send();

        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("30", started.getStringExtra("offer"));
        // The default of 0 separates a missing extra from the pushed value 2.
        assertEquals(2, started.getIntExtra("action", 0));
    }

    @Test
    public void offerPushWithAnUnknownDiscountIsDropped() throws Exception {
        // Unlike "30", a "40" offer yields nothing posted, so the count stays 0.
        OneSignal.receiveNotification(context, "Offer", "40% off", new JSONObject().put("offer", "40"));
        assertEquals(0, shadowOf(notificationManager).size());
    }
}
