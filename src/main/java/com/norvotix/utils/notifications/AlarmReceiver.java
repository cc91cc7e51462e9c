/*
 * Turns alarm broadcasts into local notifications. On boot it reloads push config and re-arms the
 * alarms, since the system clears alarms on reboot. Any other alarm carries a type, course and id
 * in its extras. onReceive logs the alarm, then showNotification decides per type whether to post,
 * using remote settings, the session, purchase state and study progress, and may re-arm the alarm.
 * buildNotificationText then reads the title and message from a per-course JSON file and fills
 * placeholders, and the notification's tap and dismiss intents go to ButtonsReceiver. The
 * subscription field is loaded first in onReceive and is then read by both methods, so it must be
 * set before either runs.
 */
package com.norvotix.utils.notifications;

import app.billing.ProductInfo;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import app.progress2.NotificationSettings;
import app.progress3.SettingsStore;
import app.progress3.StreakRepository;
import app.util.AppPreferences;
import app.util.AppUtils;

import com.android.billingclient.api.SkuDetails;
import com.norvotix.turkish.R;
import com.norvotix.utils.RemoteConfigHelper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import androidx.core.app.NotificationCompat;

import data.Session;

import compat.DrawableLoader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

import notifications.NotificationScheduler;
import notifications.BaseNotificationScheduler;

import org.json.JSONObject;

import textutil.Unescaper;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Session of the current course, replaced on every onReceive. Several types in
     * showNotification and buildNotificationText call methods on it, so it must be loaded before
     * those methods run.
     */
    public Session subscription;

    @Override
    public void onReceive(Context context, Intent intent) {

        // Loaded before the action check, so the field is fresh even on the boot path, which
        // returns early.
        subscription = SettingsStore.getInstance(context).getSession(AppUtils.getCurrentCourseId(context));

        if (intent.getAction() != null) {

            // The clock is either the device time or the server time, as AppUtils.useDeviceTime
            // decides. The same choice is repeated wherever this class needs "now".
            long currentTime = AppUtils
                    .useDeviceTime(context)
                    ? Calendar.getInstance().getTimeInMillis()
                    : AppUtils.getServerTime();

            NotificationScheduler scheduler = new NotificationScheduler();

            // Alarms do not survive a reboot, so every scheduled alarm is rebuilt here. The
            // expired alarm is re-armed only when its saved time is still in the future.
            if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {

                FirebaseCrashlytics.getInstance()
                        .setCustomKey("iorehveudsfdsiv", "ACTION_BOOT_COMPLETED");

                scheduler.fetchPushConfig(context);
                scheduler.scheduleAllAlarms(context);

                long expiredTime = scheduler
                        .getSavedAlarmTime(context, "EXPIRED", 0, 1);

                if (currentTime < expiredTime) {
                    scheduler.scheduleExpiredAlarm(context, expiredTime);
                }

                // Returning here means a boot broadcast never posts a notification itself.
                return;
            }

            Bundle extras = intent.getExtras();
            // An alarm with no extras has no type to act on, so it is dropped silently.
            if (extras == null) return;

            String type = extras.getString("type");
            // getInt gives 0 when "course" is absent. showNotification treats 0 as "any course"
            // and skips its course filter.
            int courseId = extras.getInt("course");

            // For COMPLETEDAILY and REMINDERSTREAK the id is drawn at random on every delivery,
            // which picks a random text variant. Other types keep the id stored in the alarm.
            int id = getNotificationId(context, type, extras);
            String action = intent.getAction();

            NotificationScheduler pushScheduler = new NotificationScheduler();
            // The alarm name is used only as a crash-report breadcrumb.
            String tag = pushScheduler.getAlarmName(type, id);
            FirebaseCrashlytics.getInstance().setCustomKey("iorehveudsfdsiv", "alarm received " + tag);

            if (type != null) {
                scheduler.logNotificationEvent(
                        context,
                        "appnotification_receive",
                        type + "_" + id,
                        type.toLowerCase()
                );
                // A delivery while the app is in the foreground logs a second event on top of the
                // receive event, so both counts include it.
                if (AppUtils.isAppInForeground(context)) {
                    scheduler.logNotificationEvent(
                            context,
                            "appnotification_foreground",
                            type + "_" + id,
                            type.toLowerCase()
                    );
                }
            }

            // The intent action is passed on so that rescheduled alarms and the open intent reuse
            // it.
            showNotification(context, type, courseId, id, action);
        }
    }



    /**
     * Picks which numbered text variant to show. COMPLETEDAILY yields 1..4, since nextInt(4) gives
     * 0..3 and 1 is added. REMINDERSTREAK yields 1..6 while the best streak is under 3 and 8..11
     * otherwise, so 7 is never picked. For example, with a streak of 5 and nextInt(4) = 2 the id
     * is 10, which selects the REMINDERSTREAK_10_* keys.
     */
    public final int getNotificationId(Context context, String type, Bundle extras) {

        if (type.equalsIgnoreCase("COMPLETEDAILY")) {
            return new Random().nextInt(4) + 1;
        } else if (type.equalsIgnoreCase("REMINDERSTREAK")) {

            if (AppPreferences.getBestStreakCurrent(context) < 3) {
                return new Random().nextInt(6) + 1; // 1..6
            } else {
                return new Random().nextInt(4) + 8; // 8..11
            }

        } else {
            return extras.getInt("id");
        }
    }

    /**
     * Maps the whole days since the last app run to stage 1..5. Stage 1 covers 0–2 days, stage 2
     * is exactly 3, stage 3 is 4–14, stage 4 is 15–30 and stage 5 is anything longer. Ten days,
     * for example, gives stage 3. The stage selects the COURSE_MESSAGE_<stage> text.
     */
    public final int getDaysStage(Context context) {

        long lastRunAppTime = AppPreferences.getLastRunAppTime(context);
        // The Calendar only carries the stored millis back out, so the locale has no effect on the
        // result.
        Calendar lastRunDay = Calendar.getInstance(Locale.getDefault());
        lastRunDay.setTimeInMillis(lastRunAppTime);

        boolean isDeviceTime = AppUtils.useDeviceTime(context);
        long currentTime = isDeviceTime
                ? Calendar.getInstance().getTimeInMillis()
                : AppUtils.getServerTime();

        // Integer division truncates, so 71 hours counts as 2 days and stays in stage 1. A
        // last-run time later than now gives a negative count, which also lands in stage 1.
        int dayFor = (int) ((currentTime - lastRunDay.getTimeInMillis()) / 24 / 60 / 60 / 1000);

        if (dayFor < 3) {
            return 1;
        }

        if (dayFor == 3) {
            return 2;
        }

        if (dayFor <= 14) {
            return 3;
        }

        if (dayFor <= 30) {
            return 4;
        }

        return 5;
    }


    /**
     * Returns {title, message}. A null entry means the text is missing, and a null array means the
     * type must not be shown (EXPIRED or DISCOUNT with nothing to sell). showNotification rejects
     * both cases and empty strings.
     */
    public String[] buildNotificationText(Context context, String type, int id) {

        String[] textArray = new String[2];

        if (type.equalsIgnoreCase("RATE_NOTIFICATION")) {

            // If the session order is 12, nothing is filled and both entries stay null, so the
            // caller posts nothing.
            if (subscription.getOrder() != 12) {

                ArrayList<String> skus = new ArrayList<>();
                skus.add("com.fel.all.subscription.12month.notrial");
                skus.add("com.fel.all.subscription.12month.50off");

                ArrayList<ProductInfo> details = SettingsStore.getInstance(context).getSubscriptions(skus);

                // Both prices must be available. Index 0 is treated as the base price and index 1
                // as the discounted one, matching the order the SKUs were added.
                if (details != null && details.size() == 2) {

                    textArray[0] = unescapeText(context.getString(R.string.nps_d_o_t));
                    textArray[1] = unescapeText(context.getString(R.string.nps_d_o_c));

                    int percentDiscount = AppUtils.getDiscountPercent(context, details.get(0).getSkuDetails(), details.get(1).getSkuDetails());
                    // The placeholder becomes a percentage string such as "50%".
                    textArray[1] = AppUtils.formatPlaceholder(textArray[1], percentDiscount + "%");
                }
            }

        } else {

            int courseId = AppUtils.getCurrentCourseId(context);
            // The app files directory holds one JSON text file per course under
            // notifications/<courseId>.
            String path = context.getFilesDir().getAbsolutePath() + "/notifications/" + courseId;

            JSONObject jsonObject = readJsonFile(new File(path));


            if (jsonObject != null) {
                try {

                    // Keys follow the pattern <type>_<id>_TITLE and <type>_<id>_MESSAGE, e.g.
                    // SHARE with id 2 gives SHARE_2_TITLE. COURSE adds the course id to the title
                    // key, e.g. COURSE_7_3_TITLE, and picks the message by day stage, e.g.
                    // COURSE_MESSAGE_3.
                    String titleKey = "" + type + "_" + id + "_TITLE";
                    String descriptionKey = "" + type + "_" + id + "_MESSAGE";

                    if (type.equalsIgnoreCase("COURSE")) {

                        titleKey = "" + type + "_" + courseId + "_" + id + "_TITLE";
                        descriptionKey = "" + type + "_MESSAGE_" + getDaysStage(context);
                    }

                    // optString returns "" for a missing key, not null. A missing key therefore
                    // reaches the caller as an empty string, which it rejects.
                    textArray[0] = unescapeText(jsonObject.optString(titleKey));
                    textArray[1] = unescapeText(jsonObject.optString(descriptionKey));

                } catch (Exception exception) {

                    // Failures are only recorded as a crash key. The entries stay null and the
                    // caller skips the notification.
                    if (exception.getMessage() != null) {
                        FirebaseCrashlytics.getInstance()
                                .setCustomKey("iorehveudsfdsiv", exception.getMessage());
                    }
                }
            } else {
                FirebaseCrashlytics.getInstance()
                        .setCustomKey("iorehveudsfdsiv", "jsonObject == null");
            }



            // Placeholder filling needs both texts, so a partial result is returned as-is with its
            // null entry.
            if (textArray[0] == null || textArray[1] == null) {
                return textArray;
            }


            BaseNotificationScheduler scheduler = new NotificationScheduler();

            // A String switch matches case exactly, unlike the equalsIgnoreCase checks above.
            // Types not listed here keep their text without any placeholder filled.
            switch (type) {
                case "SHARE": {
                    String refShare = new RemoteConfigHelper().getReferrerReward(context);
                    textArray[0] = AppUtils.formatPlaceholder(textArray[0], refShare);
                    textArray[1] = AppUtils.formatPlaceholder(textArray[1], refShare);
                } break;

                // Fills in the minutes left to reach today's goal. For example, a 15-minute goal
                // is 900000 ms; with 690000 ms studied, the difference is 210000 ms, which gives
                // 3. A result that truncates to 0 is shown as 1. If no study record exists for
                // today, the placeholders stay unfilled.
                case "COMPLETEDAILY": {

                    int minutes = new RemoteConfigHelper()
                            .getDailyGoalTime(context, AppPreferences
                                    .getSettingByKey(context, AppUtils.getCurrentCourseId(context), "go"));
                    long notifyTime = minutes * 1000L * 60L;

                    boolean isDeviceTime = AppUtils.useDeviceTime(context);
                    long currentTime = isDeviceTime
                            ? Calendar.getInstance().getTimeInMillis()
                            : AppUtils.getServerTime();

                    StreakRepository repository = new StreakRepository();
                    ArrayList<long[]> list = repository.getDailyStudyTimes(context, currentTime, currentTime);
                    if (!list.isEmpty()) {
                        long[] session = list.get(0);
                        // The second element is treated as milliseconds studied today, the same
                        // reading showNotification uses.
                        long passTime = session[1];

                        int minutesLeft = (int) ((notifyTime - passTime) / 1000 / 60);
                        if (minutesLeft == 0) minutesLeft = 1;

                        textArray[0] = AppUtils.formatPlaceholder(textArray[0], String.valueOf(minutesLeft));
                        textArray[1] = AppUtils.formatPlaceholder(textArray[1], String.valueOf(minutesLeft));
                    }
                } break;

                case "EXPIRED":
                case "DISCOUNT": {

                    String sku;
                    // EXPIRED always offers the fixed 12month.30off SKU. DISCOUNT uses whatever
                    // SKU showNotification saved through saveOfferSku just before calling this
                    // method.
                    if (type.equalsIgnoreCase("EXPIRED")) {
                        sku = "com.fel.all.subscription.12month.30off";
                    } else {
                        sku = scheduler.getOfferSku(context);
                    }

                    // An offer the user already bought returns null, which suppresses the
                    // notification.
                    if (!AppPreferences.isNotPurchased(context, sku)) {
                        textArray = null;
                        break;
                    }

                    ArrayList<String> skus = new ArrayList<>();
                    skus.add("com.fel.all.subscription.6month");
                    skus.add("com.fel.all.subscription.12month.notrial");
                    skus.add(sku);

                    ArrayList<ProductInfo> details = SettingsStore.getInstance(context).getSubscriptions(skus);

                    // All three prices are needed below, so fewer than three details returns null.
                    if (details == null || details.size() < 3) {
                        textArray = null;
                        break;
                    }

                    SkuDetails details6 = details.get(0).getSkuDetails();
                    SkuDetails details12 = details.get(1).getSkuDetails();
                    SkuDetails detailsOffer = details.get(2).getSkuDetails();

                    // The 6month.50off offer is priced against the plain 6-month plan. Every other
                    // offer is priced against the 12-month no-trial plan.
                    if (detailsOffer.getSku().equalsIgnoreCase("com.fel.all.subscription.6month.50off")) {
                        int percentDiscount = AppUtils.getDiscountPercent(context, details6, detailsOffer);
                        textArray[0] = AppUtils.formatPlaceholder(textArray[0], percentDiscount + "%");
                        textArray[1] = AppUtils.formatPlaceholder(textArray[1], percentDiscount + "%");
                    } else {
                        int percentDiscount = AppUtils.getDiscountPercent(context, details12, detailsOffer);
                        textArray[0] = AppUtils.formatPlaceholder(textArray[0], percentDiscount + "%");
                        textArray[1] = AppUtils.formatPlaceholder(textArray[1], percentDiscount + "%");
                    }

                } break;

                case "SUBSCRIPTION": {

                    // Both placeholders receive 20000 minus the flower count, e.g. 1500 flowers
                    // gives "18500". The title is filled only for id 2.
                    int flowers = AppPreferences.getFlowers(context);
                    if (id == 2) {
                        textArray[0] = AppUtils.formatPlaceholder(textArray[0],
                                String.valueOf(20000 - flowers));
                    }

                    textArray[1] = AppUtils.formatPlaceholder(textArray[1],
                            String.valueOf(20000 - flowers));

                } break;

                case "REMINDERSTREAK": {

                    // Shows the streak one day ahead, e.g. a best current streak of 4 gives "5".
                    textArray[1] = AppUtils.formatPlaceholder(textArray[1],
                            String.valueOf(AppPreferences.getBestStreakCurrent(context) + 1));
                } break;
            }
        }

        // Runs after unescaping and placeholder filling, so an "&amp;" left in the JSON, a
        // resource or a placeholder value shows as "&".
        if (textArray != null && textArray[0] != null &&  textArray[1] != null) {
            textArray[0] = textArray[0].replace("&amp;", "&");
            textArray[1] = textArray[1].replace("&amp;", "&");
        }

        return textArray;
    }

    /**
     * Every title and message, whether from JSON or string resources, goes through Unescaper
     * before placeholders are filled.
     */
    public final String unescapeText(String text) {
        return Unescaper.unescape(text);
    }


    /**
     * Returns null when the file does not exist or cannot be read or parsed. The whole file is
     * read in one go into a buffer sized from available() and decoded as UTF-8.
     */
    public JSONObject readJsonFile(File file) {

        JSONObject jsonObject = null;

        if (file.exists()) {
            try {
                InputStream inputStream = new BufferedInputStream(new FileInputStream(file));

                int size = inputStream.available();
                byte[] buffer = new byte[size];

                inputStream.read(buffer);

                inputStream.close();

                jsonObject = new JSONObject(new String(buffer, StandardCharsets.UTF_8));

            } catch (Exception exception) {

                exception.printStackTrace();

                // Only records the failure, and the method still returns null.
                FirebaseCrashlytics.getInstance().setCustomKey("roneoirinrer", exception.getMessage());
            }
        }

        return jsonObject;
    }

    /**
     * The filters run in order: course match, then whether the type is enabled, then the per-type
     * rules, which may re-arm the alarm. The text is built only after all of these pass, and the
     * notification is posted last.
     */
    public final void showNotification(Context context, String type, int courseId, int id, String action) {

        // An alarm for a course other than the current one is dropped without being rescheduled. A
        // course of 0 passes the filter.
        if (courseId != 0 && AppUtils.getCurrentCourseId(context) != courseId) return;

        boolean isDeviceTime = AppUtils.useDeviceTime(context);
        long currentTime = isDeviceTime
                ? Calendar.getInstance().getTimeInMillis()
                : AppUtils.getServerTime();

        NotificationScheduler pushScheduler = new NotificationScheduler();

        // A disabled type is not dropped. Its next alarm is created so the chain continues until
        // it is enabled again.
        if (!pushScheduler.isNotificationEnabled(context, type)) {
            long next = pushScheduler.getAlarmTime(context, type, courseId, id, 2);
            pushScheduler.createAlarm(context, type, courseId, id, action, next);
            return;
        }

        // ID generation
        int notificationID = pushScheduler.getRequestCode(type, id);

        boolean showPush = true;
        // Stays -1 except for REVIEW, which sets 1 or 2. The value reaches SplashActivity through
        // ButtonsReceiver as the "action" extra.
        int actionForNavigation = -1;

        // Remote config flags switch most types on or off before their own checks.
        NotificationSettings settings = new RemoteConfigHelper().getNotificationSettings(context);

        switch (type) {
            case "SUBSCRIPTION": {
                if (!settings.subscriptionFree) {
                    showPush = false;
                } else {
                    // The alarm is re-armed only when the scheduler reports the subscription
                    // reminder as due.
                    showPush = pushScheduler.isSubscriptionAlarmDue(context, id);
                    if (showPush) {
                        pushScheduler.updateAlarm(context, type, courseId, id, action);
                    }
                }
            } break;
            case "REVIEW": {

                if (!settings.review) {
                    showPush = false;
                } else {

                    // Day 2 counts are checked before day 3 and win when both qualify. Id 1 needs
                    // a nonzero first count and id 2 needs a second count of at least 10. For
                    // example, id 2 with day-2 counts [0, 4] and day-3 counts [0, 15] gives
                    // navigation action 2.
                    int[] valueDay2 = pushScheduler.getReviewCounts(context, 2);
                    int[] valueDay3 = pushScheduler.getReviewCounts(context, 3);

                    if ((id == 1 && valueDay2[0] != 0) || (id == 2 && valueDay2[1] >= 10)) {
                        pushScheduler.updateAlarm(context, type, courseId, id, action);
                        actionForNavigation = 1;

                    } else if ((id == 1 && valueDay3[0] != 0) || (id == 2 && valueDay3[1] >= 10)) {
                        pushScheduler.updateAlarm(context, type, courseId, id, action);
                        actionForNavigation = 2;

                    } else {
                        showPush = false;
                    }
                }
            } break;
            case "REMINDERSTREAK": {

                if (!settings.streak) {
                    showPush = false;
                } else {

                    // Requires a positive streak and the course setting "rs" equal to 1.
                    if (AppPreferences.getBestStreakCurrent(context) <= 0 ||
                            AppPreferences.getSettingByKey(context, courseId, "rs") != 1) {

                        showPush = false;
                    }
                }
            } break;
            case "COMPLETEDAILY": {

                if (!settings.dailyGoal) {
                    showPush = false;
                } else {

                    // With "rs" at 1, the reminder is shown unless today's study time already
                    // meets the goal. For example, a 10-minute goal with 600000 ms studied gives
                    // 10 ≥ 10, so it is suppressed. With no record for today it is shown.
                    if (AppPreferences.getSettingByKey(context, courseId, "rs") != 1) {

                        showPush = false;
                    } else {
                        int minutes = new RemoteConfigHelper()
                                .getDailyGoalTime(context,
                                        AppPreferences
                                                .getSettingByKey(context,
                                                        AppUtils.getCurrentCourseId(context),
                                                        "go"));

                        StreakRepository repository = new StreakRepository();
                        ArrayList<long[]> list = repository.getDailyStudyTimes(context, currentTime, currentTime);
                        if (!list.isEmpty()) {
                            long[] session = list.get(0);
                            long passTime = session[1];

                            if ((int) (passTime / 1000 / 60) >= minutes) {
                                showPush = false;
                            }
                        }
                    }
                }
            } break;
            case "RATE_NOTIFICATION": {
                // Not rescheduled here. It shows unless the session level is 5 or 1, and only
                // while the 12month.50off SKU is unpurchased.
                showPush = subscription.getLevel() != 5 && subscription.getLevel() != 1 && AppPreferences
                        .isNotPurchased(context, "com.fel.all.subscription.12month.50off");
            } break;
            case "EXPIRED": {

                // This reduces to: the level is not 1, or the start time has already passed.
                if (subscription.getLevel() != 1 || (subscription.getLevel() == 1 && subscription.getStartMillis() < currentTime)) {
                    showPush = true;
                } else {
                    showPush = false;
                }

                FirebaseCrashlytics.getInstance()
                        .setCustomKey("iorehveudsfdsiv", "TYPE_EXPIRED: " + subscription.getLevel() + " " + subscription.getCount());

                if (showPush) {
                    pushScheduler.updateAlarm(context, type, courseId, id, action);
                }
            } break;
            case "TRIAL": {

                // Same level test as RATE_NOTIFICATION, gated on the plain 12-month SKU. The alarm
                // is re-armed only when shown.
                showPush = subscription.getLevel() != 5 && subscription.getLevel() != 1 && AppPreferences
                        .isNotPurchased(context, "com.fel.all.subscription.12month");

                if (showPush) {

                    pushScheduler.updateAlarm(context, type, courseId, id, action);
                }
            } break;
            case "COURSE": {

                if (!settings.holidayCourse) {
                    showPush = false;
                } else {
                    showPush = subscription.getLevel() != 5 && subscription.getLevel() != 1;
                }
            } break;
            case "SHARE": {

                showPush = settings.shareApp;
            } break;
            case "DAILYREMINDER": {

                if (!settings.dailyReminder) {
                    showPush = false;
                } else {
                    showPush = pushScheduler.isDailyReminderDue(context);
                }
            } break;
            // Ids 22 and 23 always offer 12month.50off. Other ids rotate through holidayOrder, and
            // a level of 5 or 1 resets the rotation to 0 and suppresses the notification.
            case "DISCOUNT": {

                if (!settings.holidayDiscount) {
                    showPush = false;
                } else {
                    if (subscription.getLevel() != 5 && subscription.getLevel() != 1) {

                        if (id == 22 || id == 23) {
                            if (AppPreferences.isNotPurchased(context, "com.fel.all.subscription.12month.50off")) {
                                pushScheduler.saveOfferSku(context, "com.fel.all.subscription.12month.50off");
                            } else {
                                showPush = false;
                            }
                        } else {
                            // rotate through the discount offers, starting at the saved index
                            int index = pushScheduler.getRotationIndex(context);

                            String sku = null;
                            if (settings.holidayOrder == null) {
                                // Fallback order used when remote config supplies none. It is set
                                // only on this freshly fetched settings object.
                                settings.holidayOrder = new String[4];
                                settings.holidayOrder[0] = "com.fel.premium.lifetime.30off";
                                settings.holidayOrder[1] = "com.fel.premium.lifetime.50off";
                                settings.holidayOrder[2] = "com.fel.all.subscription.12month.30off";
                                settings.holidayOrder[3] = "com.fel.all.subscription.6month.50off";
                            }

                            if (index < settings.holidayOrder.length) {
                                for (int i = index; i < settings.holidayOrder.length; i++) {
                                    if (AppPreferences.isNotPurchased(context, settings.holidayOrder[i])) {
                                        sku = settings.holidayOrder[i];
                                        break;
                                    }
                                }
                            } else {
                                for (int i = 0; i < settings.holidayOrder.length; i++) {
                                    if (AppPreferences.isNotPurchased(context, settings.holidayOrder[i])) {
                                        sku = settings.holidayOrder[i];
                                        break;
                                    }
                                }
                            }

                            if (sku != null) {
                                pushScheduler.saveOfferSku(context, sku);
                            } else {
                                showPush = false;
                            }

                            // The index advances even when nothing was found. For example, index 3
                            // with entry 3 bought gives no notification and saves 0.
                            index++;
                            if (index >= settings.holidayOrder.length) {
                                index = 0;
                            }

                            pushScheduler.setRotationIndex(context, index);
                        }
                    } else {
                        pushScheduler.setRotationIndex(context, 0);
                        showPush = false;
                    }
                }
            } break;
        }

        // Types without a case keep the default of true.
        if (!showPush) return;

        // The text is built after the checks so that DISCOUNT reads the SKU saved just above.
        String[] array = buildNotificationText(context, type, id);

        if (array == null || array[0] == null || array[1] == null) {
            return;
        }

        // Empty strings come from keys that are missing from the JSON.
        if (array[0].isEmpty() || array[1].isEmpty()) {
            return;
        }

        // This intent is the open path. ButtonsReceiver treats any action other than
        // "close_notification" as an open.
        Intent buttonsReceiver = new Intent(context, ButtonsReceiver.class);
        buttonsReceiver.setAction(action);
        buttonsReceiver.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        buttonsReceiver.putExtra("notificationID", notificationID);
        buttonsReceiver.putExtra("type", type);
        buttonsReceiver.putExtra("id", id);
        buttonsReceiver.putExtra("action", actionForNavigation);

        // Both PendingIntents use the notification ID as request code, so each shown notification
        // keeps its own open and close intents.
        // Extras are not part of PendingIntent identity; FLAG_CANCEL_CURRENT ensures the new
        // extras are the ones delivered.
        PendingIntent pIntent = PendingIntent
                .getBroadcast(context, notificationID, buttonsReceiver, PendingIntent.FLAG_CANCEL_CURRENT);


        Intent buttonsCloseReceiver = new Intent(context, ButtonsReceiver.class);
        buttonsCloseReceiver.setAction("close_notification");
        buttonsCloseReceiver.putExtra("type", type);
        buttonsCloseReceiver.putExtra("id", id);
        buttonsCloseReceiver.putExtra("notificationID", notificationID);

        // Its different action keeps this PendingIntent distinct from pIntent even though they
        // share the component and request code, so cancelling one never replaces the other.
        PendingIntent deletePendingIntent = PendingIntent
                .getBroadcast(context, notificationID, buttonsCloseReceiver, PendingIntent.FLAG_CANCEL_CURRENT);


        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {

            FirebaseCrashlytics.getInstance()
                    .setCustomKey("iorehveudsfdsiv", array[0] + " | " + array[1]);

            // The channel and the group title are chosen per type by the scheduler.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, pushScheduler.getChannelId(type))
                    .setAutoCancel(true)
                    .setGroup(pushScheduler.getChannelTitle(type))
                    .setContentTitle(array[0])
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(array[1]))
                    .setSmallIcon(R.drawable.ic_stat_logo)
                    .setColor(DrawableLoader.getColor(context, R.color.orange_app_base_color))
                    .setColorized(true)
                    .setSound(soundUri)
                    .addInvisibleAction(0, "", pIntent);

            // "Later" buttons fire deletePendingIntent, so ButtonsReceiver re-arms the alarm and
            // cancels the notification. Types without a case (EXPIRED, TRIAL, COURSE,
            // REMINDERSTREAK) only open on tap.
            switch (type) {

                case "SUBSCRIPTION":
                case "REVIEW":
                case "DAILYREMINDER":
                case "COMPLETEDAILY": {
                    builder.setContentIntent(pIntent);

                    builder.addAction(0, context.getResources()
                            .getString(com.norvotix.turkish.R.string.notifications_button_remind_later), deletePendingIntent);
                } break;

                case "RATE_NOTIFICATION":
                case "DISCOUNT": {
                    builder.setContentIntent(pIntent);

                    builder.addAction(0, context.getResources()
                            .getString(com.norvotix.turkish.R.string.nps_notification_button), pIntent);
                } break;

                case "SHARE": {
                    builder.setContentIntent(pIntent);

                    builder.addAction(0, context.getResources()
                            .getString(com.norvotix.turkish.R.string.notifications_button_share_later), deletePendingIntent);
                    builder.addAction(0, context.getResources()
                            .getString(com.norvotix.turkish.R.string.notifications_button_share_now), pIntent);
                } break;

                default: {
                    builder.setContentIntent(pIntent);
                } break;
            }

            FirebaseCrashlytics.getInstance()
                    .setCustomKey("iorehveudsfdsiv", "showNotification: " + type + " " + id);

            // Posting with the same ID replaces any notification of the same type and id that is
            // already showing.
            notificationManager.notify(notificationID, builder.build());
        }
    }

}
