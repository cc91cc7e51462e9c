package notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Iterator;

import app.database.UserDataDatabase;
import app.progress3.SettingsStore;
import app.util.AppPreferences;
import app.util.AppUtils;

/**
 * What the local notifications share: the action and channel of each type, when its alarm fires,
 * the saved alarm times and small counters (kept in the "notifications" preferences), and the
 * checks that decide whether a type is due.
 *
 * Types: SHARE, TRIAL, REVIEW, DISCOUNT, COURSE, COMPLETEDAILY, REMINDERSTREAK, DAILYREMINDER,
 * RATE_NOTIFICATION, SUBSCRIPTION, EXPIRED. The per-course push file
 * (filesDir/notifications/&lt;course&gt;) holds the texts and, for the dated DISCOUNT and COURSE
 * alarms, their dates ("&lt;TYPE&gt;_&lt;index&gt;_DATE", COURSE as "COURSE_&lt;course&gt;_&lt;index&gt;_DATE",
 * in milliseconds).
 */
public class BaseNotificationScheduler {
    private static final long HOUR = 60L * 60L * 1000L;
    private static final long DAY = 24L * HOUR;

    /** Flowers that earn a free subscription (the SUBSCRIPTION texts count down to it). */
    private static final int SUBSCRIPTION_FLOWERS = 20000;

    public static SharedPreferences getNotificationPreferences(Context context) {
        return context != null ? context.getSharedPreferences("notifications", Context.MODE_PRIVATE) : null;
    }

    public int getIntValue(Context context, String key) {
        SharedPreferences pref = getNotificationPreferences(context);
        return (pref != null) ? pref.getInt(key, 0) : 0;
    }

    public void putIntValue(Context context, String key, int value) {
        SharedPreferences pref = getNotificationPreferences(context);

        if (pref != null) {
            pref.edit().putInt(key, value).apply();
        }
    }

    /**
     * The intent action an alarm of the type carries; SplashActivity and MainActivity route by it.
     */
    public String getAction(String type) {
        switch (type) {
            case "REVIEW":
                return "open_review";
            case "SHARE":
                return "open_share";
            case "SUBSCRIPTION":
            case "TRIAL":
                return "open_store";
            case "RATE_NOTIFICATION":
                return "rate_offer";
            case "EXPIRED":
                return "open_deep_link";
            case "DISCOUNT":
                return "open_deep_discount";
            default:
                return "chose_levels";
        }
    }

    public String getAlarmName(String type, int index) {
        return type + "_" + index;
    }

    /**
     * One request code (and notification id) per type and index, e.g. REVIEW 2 and REVIEW 1
     * differ, REVIEW 1 of two courses share one.
     */
    public int getRequestCode(String type, int index) {
        return (type.hashCode() & 0x7fff) * 100 + index;
    }

    public void saveAlarmTime(Context context, String type, int course, int index, long time) {
        SharedPreferences pref = getNotificationPreferences(context);

        if (pref != null) {
            pref.edit().putLong("alarm_" + type + "_" + course + "_" + index, time).apply();
        }
    }

    /**
     * The time the alarm was last set for; 0 when it was cancelled or never set.
     */
    public long getSavedAlarmTime(Context context, String type, int course, int index) {
        SharedPreferences pref = getNotificationPreferences(context);
        return (pref != null) ? pref.getLong("alarm_" + type + "_" + course + "_" + index, 0) : 0;
    }

    /**
     * An alarm counts as scheduled while its saved time is still ahead.
     */
    public boolean isAlarmScheduled(Context context, String type, int course, int index) {
        return getSavedAlarmTime(context, type, course, index) > now(context);
    }

    public long getSavedUpdateTime(Context context) {
        SharedPreferences pref = getNotificationPreferences(context);
        return (pref != null) ? pref.getLong("push_file_update_time_" + AppUtils.getCurrentCourseId(context), 0) : 0;
    }

    public void saveUpdateTime(Context context, long time) {
        SharedPreferences pref = getNotificationPreferences(context);

        if (pref != null) {
            pref.edit().putLong("push_file_update_time_" + AppUtils.getCurrentCourseId(context), time).apply();
        }
    }

    public String getOfferSku(Context context) {
        SharedPreferences pref = getNotificationPreferences(context);
        return (pref != null) ? pref.getString("offer_sku", null) : null;
    }

    public void saveOfferSku(Context context, String sku) {
        SharedPreferences pref = getNotificationPreferences(context);

        if (pref != null) {
            pref.edit().putString("offer_sku", sku).apply();
        }
    }

    public int getRotationIndex(Context context) {
        return getIntValue(context, "discount_rotation");
    }

    public void setRotationIndex(Context context, int index) {
        putIntValue(context, "discount_rotation", index);
    }

    /**
     * Reminder texts are grouped per course.
     */
    public int getReminderGroup(Context context) {
        return AppUtils.getCurrentCourseId(context);
    }

    /**
     * The next daily reminder text: the one after the last used of the preferred expression,
     * starting again at 1 after the last text in the push file.
     */
    public int getDailyReminderId(Context context) {
        int expression = getIntValue(context, "expression_prefer");
        int last = getIntValue(context, "current_id_" + getReminderGroup(context) + "_" + (expression != 0 ? expression : 1));
        int count = countTexts(context, "DAILYREMINDER");
        return (count == 0 || last >= count) ? 1 : last + 1;
    }

    /**
     * Makes sure the push file folder and the notification channels exist.
     */
    public void prepareNotifications(Context context) {
        AppUtils.ensureDirectory(context.getFilesDir().getAbsolutePath() + "/notifications/");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                for (String type : new String[]{"REVIEW", "DISCOUNT", "SHARE"}) {
                    manager.createNotificationChannel(new NotificationChannel(getChannelId(type), getChannelTitle(type),
                            NotificationManager.IMPORTANCE_DEFAULT));
                }
            }
        }
    }

    /**
     * Offers (discounts, trial, subscription, rating) and app news (sharing) have their own
     * channels; everything else is a study reminder.
     */
    public String getChannelId(String type) {
        switch (type) {
            case "DISCOUNT":
            case "EXPIRED":
            case "TRIAL":
            case "SUBSCRIPTION":
            case "RATE_NOTIFICATION":
                return "offers";
            case "SHARE":
                return "news";
            default:
                return "reminders";
        }
    }

    public String getChannelTitle(String type) {
        switch (getChannelId(type)) {
            case "offers":
                return "Offers";
            case "news":
                return "News";
            default:
                return "Reminders";
        }
    }

    /**
     * Notifications of the type can be posted: allowed for the app and its channel not blocked.
     */
    public boolean isNotificationEnabled(Context context, String type) {
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = manager != null ? manager.getNotificationChannel(getChannelId(type)) : null;
            return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
        }
        return true;
    }

    /**
     * When an alarm of the type fires. Variant 1 is the first schedule, 2 the next one after it was
     * shown, 3 a "remind later". Dated types (DISCOUNT, COURSE) read their dates from the push
     * file; 0 means no date, and createAlarm then sets nothing.
     */
    public long getAlarmTime(Context context, String type, int course, int index, int variant) {
        long now = now(context);

        if (variant == 3) {
            return now + 3 * HOUR;
        }

        switch (type) {
            case "DISCOUNT":
                return readDate(context, type + "_" + index + "_DATE");
            case "COURSE":
                return readDate(context, type + "_" + course + "_" + index + "_DATE");
            case "SHARE":
                return now + (variant == 1 ? 3 : 7) * DAY;
            case "TRIAL":
                return now + (variant == 1 ? 1 : 3) * DAY;
            case "RATE_NOTIFICATION":
                return now + 2 * DAY;
            case "SUBSCRIPTION":
                return now + (index == 1 ? 1 : 3) * DAY;
            case "EXPIRED":
                return now + DAY;
            case "REVIEW":
                return nextAt(now, 18, 0, variant == 1 ? 1 : 2);
            case "REMINDERSTREAK": {
                // The reminder time the user picks with the daily goal (GoalPickerFragment).
                int[] time = AppPreferences.getTargetTime(context, course);
                return nextAt(now, time[0], time[1], 0);
            }
            case "COMPLETEDAILY":
                return nextAt(now, 21, 0, 0);
            case "DAILYREMINDER": {
                int[] time = AppPreferences.getTargetTime(context, AppUtils.getCurrentCourseId(context));
                return nextAt(now, time[0], time[1], 0);
            }
            default:
                return now + DAY;
        }
    }

    /**
     * The complete-daily-goal reminder is set at most once a day, and only with a daily goal.
     */
    public boolean isCompleteDailyAvailable(Context context) {
        return AppPreferences.getSettingByKey(context, AppUtils.getCurrentCourseId(context), "go") > 0
                && getIntValue(context, "complete_daily_day") != AppUtils.toDayIndex(now(context));
    }

    public void resetCompleteDaily(Context context) {
        putIntValue(context, "complete_daily_day", AppUtils.toDayIndex(now(context)));
    }

    /**
     * The daily reminder shows only on a day the app has not been opened yet.
     */
    public boolean isDailyReminderDue(Context context) {
        return AppPreferences.getLastRunAppTime(context) < AppUtils.getDayStart(now(context));
    }

    /**
     * SUBSCRIPTION texts count the flowers still needed for a free subscription: variant 1 below
     * half of them, variant 2 from half on. Never for premium users.
     */
    public boolean isSubscriptionAlarmDue(Context context, int index) {
        if (SettingsStore.getInstance(context).isPremium(AppUtils.getCurrentCourseId(context))) return false;
        int flowers = AppPreferences.getFlowers(context);
        if (flowers >= SUBSCRIPTION_FLOWERS) return false;
        return index == 1 ? flowers < SUBSCRIPTION_FLOWERS / 2 : flowers >= SUBSCRIPTION_FLOWERS / 2;
    }

    /**
     * {items due today, items due in all} of the app's progress table (2 words, 3 phrases) for the
     * current course: items last studied yesterday, and items last studied before today.
     */
    public int[] getReviewCounts(Context context, int appId) {
        int[] counts = new int[2];
        long today = AppUtils.getDayStart(now(context));
        String table = AppUtils.getProgressTableName(context, appId);
        String[] args = {String.valueOf(today - DAY), String.valueOf(AppUtils.getCurrentCourseId(context)), String.valueOf(today)};

        try (Cursor cursor = UserDataDatabase.getInstance(context).getReadableDatabase().rawQuery(
                "Select sum(case when sessionDayStamp >= ? then 1 else 0 end), count(*) from " + table
                        + " where languageID = ? and gamesPlayedStatus != 0 and sessionDayStamp > 0 and sessionDayStamp < ?",
                args)) {
            if (cursor.moveToFirst()) {
                counts[0] = cursor.getInt(0);
                counts[1] = cursor.getInt(1);
            }
        } catch (Exception ignored) {
        }
        return counts;
    }

    public void logNotificationEvent(Context context, String event, String name, String category) {
        if (context == null) return;
        Bundle params = new Bundle();
        params.putString("name", name);
        params.putString("category", category);
        FirebaseAnalytics.getInstance(context).logEvent(event.trim(), params);
    }

    private long now(Context context) {
        return AppUtils.useDeviceTime(context) ? System.currentTimeMillis() : AppUtils.getServerTime();
    }

    /**
     * The next time at hour:minute, at least the given number of days from today (0 = today when
     * still ahead, otherwise tomorrow).
     */
    private static long nextAt(long now, int hour, int minute, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_YEAR, days);
        if (calendar.getTimeInMillis() <= now) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        return calendar.getTimeInMillis();
    }

    private static JSONObject readPushFile(Context context) {
        File file = new File(context.getFilesDir(), "notifications/" + AppUtils.getCurrentCourseId(context));
        if (!file.exists()) return null;

        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[(int) file.length()];
            int read = 0;
            while (read < buffer.length) {
                int n = in.read(buffer, read, buffer.length - read);
                if (n < 0) break;
                read += n;
            }
            return new JSONObject(new String(buffer, 0, read, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    private static long readDate(Context context, String key) {
        JSONObject json = readPushFile(context);
        return json != null ? json.optLong(key, 0) : 0;
    }

    private static int countTexts(Context context, String type) {
        JSONObject json = readPushFile(context);
        int count = 0;
        if (json != null) {
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (key.startsWith(type + "_") && key.endsWith("_TITLE")) count++;
            }
        }
        return count;
    }
}
