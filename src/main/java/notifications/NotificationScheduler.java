/*
 * Schedules the app's local notifications through AlarmManager, driven by a per-course push config
 * file kept in Firebase Storage. fetchPushConfig reads the metadata of the current course's file,
 * trying a fixed fallback path if that fails, and passes it to syncPushNotifications. That method
 * downloads the file only when the remote copy is newer or missing locally, then runs
 * scheduleAllAlarms whether or not a download happened. Each schedule method ends in createAlarm,
 * which posts an RTC_WAKEUP broadcast to AlarmReceiver and records its time, and which skips
 * alarms that isAlarmScheduled reports, so callers cancel first when they need to replace one.
 */
package notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.norvotix.utils.RemoteConfigHelper;
import com.norvotix.utils.notifications.AlarmReceiver;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import app.progress3.LaunchCounter;
import app.progress3.StreakRepository;
import app.util.AppPreferences;
import app.util.AppUtils;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

public class NotificationScheduler extends BaseNotificationScheduler{
    public void fetchPushConfig(Context context){
        if (context != null){
            // The path contains the current course id, so each course reads its own config file.
            String url = "pushnotifications/android/" + AppUtils.getCurrentCourseId(context) + ".json";
            final StorageReference firebaseStorage = FirebaseStorage.getInstance("gs://app-resources.example").getReference();

            final StorageReference fileRef = firebaseStorage.child(url);
            // On success, the course-specific file is synced and alarms are scheduled from it.
            fileRef.getMetadata().addOnSuccessListener(new OnSuccessListener<com.google.firebase.storage.StorageMetadata>() {
                @Override
                public void onSuccess(com.google.firebase.storage.StorageMetadata storageMetadata) {
                    syncPushNotifications(context,fileRef,storageMetadata);
                }
            });
            fileRef.getMetadata().addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    String message = e.getMessage() + "";
                    // Fallback path tried once when the course file's metadata cannot be read. If
                    // this lookup fails too, this method schedules nothing.
                    final StorageReference fileRef = firebaseStorage.child("pushnotifications/android/16.json");

                    fileRef.getMetadata().addOnSuccessListener(new OnSuccessListener<com.google.firebase.storage.StorageMetadata>() {
                        @Override
                        public void onSuccess(com.google.firebase.storage.StorageMetadata storageMetadata) {
                            syncPushNotifications(context,fileRef,storageMetadata);
                        }
                    });

                }
            });
        }
    }

    /**
     * Handles two course alarms, indices 1 and 2, for every course id LaunchCounter returns. Each
     * one is created only when its time lies more than 86,400,000 ms (24 hours) after now. For
     * example, with now = 0, a time of 90,000,000 is scheduled but 80,000,000 is skipped, as is
     * any time already past.
     */
    public final void scheduleCourseAlarms(final Context context){
        // The reference time comes from the device clock or from AppUtils.getServerTime, as
        // AppUtils.useDeviceTime selects.
        long now = AppUtils.useDeviceTime(context) ? Calendar.getInstance().getTimeInMillis() : AppUtils.getServerTime();
        LaunchCounter launchCounter = new LaunchCounter(context);
        for (int c:launchCounter.getCourseIds()) {
            long first =  getAlarmTime(context,"COURSE",c,1,1);
            long second = getAlarmTime(context,"COURSE",c,2,1);

            if (first - now > 86400000){
                createAlarm(context,"COURSE",c,1,getAction("COURSE"), first);
            }
            if (second - now > 86400000){
                createAlarm(context,"COURSE",c,2,getAction("COURSE"), second);
            }
        }
    }

    /**
     * Re-arms the complete-daily alarm only when today's recorded study time is above zero but
     * still under the daily goal.
     */
    public void scheduleCompleteDailyAlarm(Context context){
        if (context != null){
            if (isCompleteDailyAvailable(context)){
                int course = AppUtils.getCurrentCourseId(context);
                // The goal comes from remote config together with the course's stored "go"
                // setting, and is compared against whole minutes below.
                int goal = new RemoteConfigHelper().getDailyGoalTime(context,AppPreferences.getSettingByKey(context, AppUtils.getCurrentCourseId(context) , "go"));

                long now = AppUtils.useDeviceTime(context) ? Calendar.getInstance().getTimeInMillis() : AppUtils.getServerTime();
                StreakRepository repository = new StreakRepository();
                ArrayList<long[]> ranges = repository.getDailyStudyTimes(context, now, now);
                // The first range's second value is divided by 1000 and then 60, so it is treated
                // as milliseconds. For example, 600,000 gives 10 minutes, which re-arms the alarm
                // when the goal is 15 but not when it is 10. An empty list or a zero value leaves
                // the alarm as it is.
                if (!ranges.isEmpty() && ranges.get(0)[1] > 0 && (int) (ranges.get(0)[1] / 1000L / 60L) < goal) {
                    // Cancel and reset come first, because createAlarm skips an alarm it still
                    // sees as scheduled.
                    cancelAlarm(context, "COMPLETEDAILY",AppUtils.getCurrentCourseId(context),0);
                    resetCompleteDaily(context);
                    createAlarm(context,"COMPLETEDAILY", course,0,getAction("COMPLETEDAILY"),getAlarmTime(context,"COMPLETEDAILY",course,0,1));
                }
            } else {
                String name = getAlarmName("COMPLETEDAILY", 0);
                String message = "alarm " + name + " action: " + getAction("COMPLETEDAILY") + " not available today";
            }
        }
    }

    /**
     * Swaps the daily reminder. The previous id is the one createAlarm saved under
     * current_id_<group>_<expression>. Both it and the newly chosen id are cancelled, so the
     * following createAlarm is not skipped.
     */
    public void scheduleDailyReminder(Context context){
        if (context != null){
            int expression  = getDailyReminderId(context);
            int previous = getIntValue(context,"current_id_" + getReminderGroup(context) + "_" + getIntValue(context,"expression"));
            cancelAlarm(context, "DAILYREMINDER",0,previous);
            cancelAlarm(context, "DAILYREMINDER",0,expression);
            createAlarm(context,"DAILYREMINDER",0,expression,getAction("DAILYREMINDER"),getAlarmTime(context,"DAILYREMINDER",0,expression,1));
        }
    }

    /**
     * Tries discount indices 1 through 25, applying the same more-than-24-hours-ahead rule as the
     * course alarms.
     */
    public final void scheduleDiscountAlarms(final Context context){
        long now = AppUtils.useDeviceTime(context) ? Calendar.getInstance().getTimeInMillis() : AppUtils.getServerTime();
        for (int i = 1; i < 26; i++) {
            long date =  getAlarmTime(context,"DISCOUNT",0,i,1);
            if (date - now > 86400000){
                createAlarm(context,"DISCOUNT",0,i,getAction("DISCOUNT"), date);
            }
        }
    }

    /**
     * Does nothing when selected is 0 or negative, so a getAlarmTime result of 0 suppresses the
     * alarm. It also does nothing when isAlarmScheduled already reports this type, course and
     * index.
     */
    public void createAlarm(Context context, String type, int course,int index, String action, long selected) {
        if (context != null && selected > 0){
            if (!isAlarmScheduled(context,type,course,index)){
                // The request code takes only type and index, not course. Together with the
                // action, it identifies the PendingIntent that cancelAlarm later rebuilds.
                int requestCode = getRequestCode(type,index);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Intent intent = new Intent(context, AlarmReceiver.class);
                intent.setAction(action);
                intent.putExtra("type", type);
                intent.putExtra("course", course);
                intent.putExtra("id", index);

                // FLAG_CANCEL_CURRENT replaces any pending broadcast with the same request code
                // and action, so the extras set above are the ones delivered.
                PendingIntent alarmIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                if (alarmManager != null) {
                    // RTC_WAKEUP treats selected as a wall-clock time in epoch milliseconds and
                    // wakes the device when it is reached.
                    alarmManager.set(AlarmManager.RTC_WAKEUP, selected, alarmIntent);
                    String name = getAlarmName(type, index);
                    String message = "new alarm created on " + AppUtils.formatDate(selected, "HH:mm:ss, dd.MM.yyyy") + " " + name;
                    // The time is saved only after the alarm is actually set, so a missing
                    // AlarmManager leaves no saved time.
                    saveAlarmTime(context,type,course,index, selected);
                    if (type.equalsIgnoreCase("DAILYREMINDER")){ // for update daily reminder data
                        int current_pref = getIntValue(context,"expression_prefer");
                        int current = getIntValue(context,"expression");
                        // With no stored preference, the expression alternates: a current value of
                        // 0 or 2 gives 1, and any other value, for example 1, gives 2.
                        if (current_pref == 0) {
                            if (current != 0 && current != 2) current_pref = 2;
                            else current_pref = 1;
                        }
                        putIntValue(context,"expression",current_pref);
                        // Stores the index under the chosen expression, so the next
                        // scheduleDailyReminder can find and cancel it.
                        putIntValue(context,"current_id_" + getReminderGroup(context) + "_" + current_pref,index);
                    }
                }
            } else {
                String name = getAlarmName(type, index);
                String message = "alarm " + name + " action: " + action + " exist on " + AppUtils.formatDate(getSavedAlarmTime(context,type,course,index),"HH:mm:ss, dd.MM.yyyy");
            }
        }
    }

    public void scheduleRateAlarm(Context context){
        if (context != null){
            createAlarm(context, "RATE_NOTIFICATION", 0,0,getAction("RATE_NOTIFICATION"), getAlarmTime(context,"RATE_NOTIFICATION",0,0,1));
        }
    }

    public void scheduleReminderStreak(Context context){
        if (context != null){
            int course = AppUtils.getCurrentCourseId(context);
            createAlarm(context, "REMINDERSTREAK",course,0,getAction("REMINDERSTREAK"),getAlarmTime(context,"REMINDERSTREAK",course,0,1));
        }
    }

    /**
     * Cancels first because createAlarm ignores an alarm that is still reported as scheduled.
     */
    public void rescheduleReminderStreak(Context context){
        int course = AppUtils.getCurrentCourseId(context);
        cancelAlarm(context, "REMINDERSTREAK",course,0);
        scheduleReminderStreak(context);
    }


    public final void syncPushNotifications(final Context context, StorageReference ref, com.google.firebase.storage.StorageMetadata firebaseMeta){
        if (context != null){
            // This is the remote file's last-update time. It is compared with the time saved after
            // the last successful download.
            final long metadata = firebaseMeta.getUpdatedTimeMillis(); //update date milliseconds

            prepareNotifications(context);

            final long storageSize = getSavedUpdateTime(context);
            String RequestFileName = String.valueOf(AppUtils.getCurrentCourseId(context));
            String location = context.getFilesDir().getAbsolutePath() + "/notifications/";

            // The local copy lives at files/notifications/<course id>, and ref is downloaded to
            // that path.
            File localFile = new File(location,RequestFileName);

            String message = storageSize  + " " + metadata;

            // Skips the download only when the saved time is at least the remote one and the local
            // file exists. For example, saved 1,000 against remote 2,000 forces a download, and so
            // does a deleted local file.
            if (!(storageSize < metadata) && localFile.exists()){
                scheduleAllAlarms(context);
            } else {
                AppUtils.prepareDirectory(location);
                ref.getFile(localFile).addOnSuccessListener(new OnSuccessListener<com.google.firebase.storage.FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(com.google.firebase.storage.FileDownloadTask.TaskSnapshot taskSnapshot) {
                        // The update time is saved only on success, so a failed download is
                        // retried on the next sync.
                        saveUpdateTime(context,metadata);
                        scheduleAllAlarms(context);
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        String message = e.getMessage() != null ? e.getMessage() : "message is null";
                        // Alarms are still scheduled when the download fails.
                        scheduleAllAlarms(context);
                    }
                });
            }
        }
    }

    /**
     * createAlarm ignores a date of 0 or less.
     */
    public void scheduleExpiredAlarm(Context context, long date){
        if (context != null){
            createAlarm(context, "EXPIRED",0, 1,getAction("EXPIRED"), date);
        }
    }

    /**
     * Schedules the startup set. isFresh passes 1 as the last getAlarmTime argument on first
     * start-up and 2 otherwise.
     */
    public final void scheduleAllAlarms(Context context){
        if (context != null){
            boolean isFresh = AppPreferences.isFirstApplicationStartUp(context);
            createAlarm(context, "SHARE",0,1,getAction("SHARE"), getAlarmTime(context,"SHARE",0,1, isFresh ? 1 : 2));
            createAlarm(context, "TRIAL",0,1,getAction("TRIAL"), getAlarmTime(context,"TRIAL",0,1, isFresh ? 1 : 2));
            scheduleReviewAlarms(context);
            scheduleDiscountAlarms(context);
            scheduleCourseAlarms(context);
            // The complete-daily alarm is cancelled here. scheduleCompleteDailyAlarm is the method
            // that creates it again.
            cancelAlarm(context, "COMPLETEDAILY",AppUtils.getCurrentCourseId(context),0);
            scheduleReminderStreak(context);

        }
    }

    /**
     * Reads review counts for kinds 2 and 3. Alarm 1 is scheduled when either first count is
     * nonzero, and alarm 2 when either second count reaches 10.
     */
    public void scheduleReviewAlarms(Context context){
        if (context != null){
            int[] dayRep = getReviewCounts(context,2);
            int[] ownRep = getReviewCounts(context,3);
            if (dayRep[0] != 0 || ownRep[0] != 0){
                createAlarm(context, "REVIEW",0,1,getAction("REVIEW"), getAlarmTime(context,"REVIEW",0,1,1));
            }
            if (dayRep[1] >= 10 || ownRep[1] >= 10){
                createAlarm(context, "REVIEW",0,2,getAction("REVIEW"), getAlarmTime(context,"REVIEW",0,2,1));
            }
        }
    }

    /**
     * Each of the two subscription alarms is scheduled on its own when isSubscriptionAlarmDue
     * reports its index.
     */
    public void scheduleSubscriptionAlarms(Context context){
        if (context != null){
            if (isSubscriptionAlarmDue(context,1))
                createAlarm(context, "SUBSCRIPTION",0,1,getAction("SUBSCRIPTION"), getAlarmTime(context,"SUBSCRIPTION",0,1,1));
            if (isSubscriptionAlarmDue(context,2))
                createAlarm(context, "SUBSCRIPTION",0,2,getAction("SUBSCRIPTION"), getAlarmTime(context,"SUBSCRIPTION",0,2,1));
        }
    }

    /**
     * Rebuilds an intent with the same component, action and request code that createAlarm used,
     * which is what Android matches PendingIntents on; extras take no part in the match. After
     * cancelling, the saved time is reset to 0.
     */
    public void cancelAlarm(Context context, String type, int course,int index) {
        if (context != null){
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                Intent intent = new Intent(context, AlarmReceiver.class);
                intent.setAction(getAction(type));
                intent.putExtra("type", type);
                intent.putExtra("course", course);
                intent.putExtra("id", index);

                int requestCode = getRequestCode(type,index);
                PendingIntent alarmIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                if (alarmIntent != null) {
                    alarmManager.cancel(alarmIntent);
                    saveAlarmTime(context,type,course,index,0);
                }
            }
        }
    }

    /**
     * DISCOUNT reschedules the whole 1–25 set and ignores course, index and action. Other types
     * recompute their time with 2 as the last getAlarmTime argument, the same value
     * scheduleAllAlarms uses after first start-up.
     */
    public void updateAlarm(Context context, String type, int course, int index, String action) {
        if (type.equalsIgnoreCase("DISCOUNT")) {
            scheduleDiscountAlarms(context);
        } else
            createAlarm(context, type, course, index, action, getAlarmTime(context, type, course, index, 2));
    }
}
