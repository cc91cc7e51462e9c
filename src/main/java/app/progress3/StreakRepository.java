package app.progress3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import com.norvotix.turkish.R;

import app.database.ProgressDatabaseHelper;
import app.database.UserDataDatabase;
import app.progress.Lesson;
import app.util.AppPreferences;
import app.util.AppUtils;

/**
 * Study time per course and day, kept in the inAppDuration table of the user database. The day
 * column holds AppUtils.getDayStart of the time (the day number that EarningsUploadThread turns
 * back with dayIndexToMillis); sync is 1 once the row is on the server. As a task it recounts the
 * current streak and, when asked, hands the current week (Monday first) to the callback.
 */
public class StreakRepository extends AsyncTask<Boolean, Void, ArrayList<Lesson>> {

    public interface WordListCallback {
        void onLoaded(ArrayList<Lesson> words);
    }

    public WeakReference<Context> contextRef;
    public WordListCallback callback;

    public StreakRepository() {
        contextRef = new WeakReference<>(null);
    }

    public StreakRepository(Context context) {
        contextRef = new WeakReference<>(context.getApplicationContext());
    }

    public void setCallback(WordListCallback callback) {
        this.callback = callback;
    }

    /**
     * Milliseconds studied in the course on the day of dayTime.
     */
    public long getDuration(Context context, int courseId, long dayTime) {
        long duration = 0;
        Cursor cursor = UserDataDatabase.getInstance(context).query("Select SUM(duration) from inAppDuration where courseID = ? and day = ?",
                new String[]{String.valueOf(courseId), String.valueOf(AppUtils.getDayStart(dayTime))});
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                duration = cursor.getLong(0);
            }
            cursor.close();
        }
        return duration;
    }

    /**
     * Adds a session's milliseconds to today's row of the course, which then waits for upload.
     */
    public void addDuration(Context context, int courseId, long duration) {
        ProgressDatabaseHelper db = UserDataDatabase.getInstance(context);
        long day = AppUtils.getDayStart(AppUtils.getCurrentDayTime());
        long stored = getDuration(context, courseId, AppUtils.getCurrentDayTime());

        ContentValues values = new ContentValues();
        values.put("duration", stored + duration);
        values.put("sync", 0);
        if (db.updateRows("inAppDuration", values, "courseID = ? and day = ?", new String[]{String.valueOf(courseId), String.valueOf(day)}) == 0) {
            values.put("courseID", courseId);
            values.put("day", day);
            db.insertRow("inAppDuration", null, values);
        }
    }

    /**
     * {day, milliseconds} of the current course for each studied day from the day of from to the
     * day of to, oldest first.
     */
    public ArrayList<long[]> getDailyStudyTimes(Context context, long from, long to) {
        ArrayList<long[]> times = new ArrayList<>();
        Cursor cursor = UserDataDatabase.getInstance(context).query("Select day, SUM(duration) from inAppDuration where courseID = ? and day >= ? and day <= ? group by day order by day",
                new String[]{String.valueOf(AppUtils.getCurrentCourseId(context)), String.valueOf(AppUtils.getDayStart(from)), String.valueOf(AppUtils.getDayStart(to))});
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    times.add(new long[]{cursor.getLong(0), cursor.getLong(1)});
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return times;
    }

    /**
     * {course, day, milliseconds} of the rows not yet on the server.
     */
    public ArrayList<long[]> getPendingEntries(int courseId) {
        ArrayList<long[]> entries = new ArrayList<>();
        if (contextRef.get() == null) {
            return entries;
        }
        Cursor cursor = UserDataDatabase.getInstance(contextRef.get()).query("Select courseID, day, duration from inAppDuration where courseID = ? and sync = 0", new String[]{String.valueOf(courseId)});
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    entries.add(new long[]{cursor.getLong(0), cursor.getLong(1), cursor.getLong(2)});
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return entries;
    }

    public void markSaved(Context context, int courseId, int day) {
        ContentValues values = new ContentValues();
        values.put("sync", 1);
        UserDataDatabase.getInstance(context).updateRows("inAppDuration", values, "courseID = ? and day = ?", new String[]{String.valueOf(courseId), String.valueOf(day)});
    }

    /**
     * Server rows {course, day, milliseconds}; a day already stored keeps the longer time.
     */
    public void saveEntries(Context context, ArrayList<long[]> entries) {
        ProgressDatabaseHelper db = UserDataDatabase.getInstance(context);
        for (long[] entry : entries) {
            String[] args = {String.valueOf(entry[0]), String.valueOf(entry[1])};
            Cursor cursor = db.query("Select duration from inAppDuration where courseID = ? and day = ?", args);
            long stored = -1;
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    stored = cursor.getLong(0);
                }
                cursor.close();
            }
            ContentValues values = new ContentValues();
            values.put("duration", Math.max(stored, entry[2]));
            values.put("sync", stored > entry[2] ? 0 : 1);
            if (stored == -1) {
                values.put("courseID", entry[0]);
                values.put("day", entry[1]);
                db.insertRow("inAppDuration", null, values);
            } else {
                db.updateRows("inAppDuration", values, "courseID = ? and day = ?", args);
            }
        }
    }

    /**
     * Recounts the current streak (studied days in a row up to today, or up to yesterday while
     * today is still open), raises the best one and builds the current week for the callback.
     * With true today counts as studied by the session that just ended, which the end screen
     * adds itself (StreakLoadCallback shows the stored count plus one): the stored count is then
     * the days in a row before today, the best one counts today too.
     */
    @Override
    public ArrayList<Lesson> doInBackground(Boolean... todayStudied) {
        Context context = contextRef.get();
        if (context == null) {
            return null;
        }
        int courseId = AppUtils.getCurrentCourseId(context);
        long today = AppUtils.getCurrentDayTime();

        boolean countToday = todayStudied.length > 0 && todayStudied[0];

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(today);
        int streak = 0;
        if (countToday) {
            calendar.add(Calendar.DAY_OF_YEAR, -1);
        } else if (getDuration(context, courseId, calendar.getTimeInMillis()) == 0) {
            calendar.add(Calendar.DAY_OF_YEAR, -1);
        }
        while (getDuration(context, courseId, calendar.getTimeInMillis()) > 0) {
            streak++;
            calendar.add(Calendar.DAY_OF_YEAR, -1);
        }
        AppPreferences.setBestStreakCurrent(context, streak);
        if (streak + (countToday ? 1 : 0) > AppPreferences.getBestStreakBest(context)) {
            AppPreferences.setBestStreakBest(context, streak + (countToday ? 1 : 0));
        }

        // A Lesson per weekday as WeekAdapter shows it (like PerformanceAdapter's week): order is
        // the day's icon (active when studied), title its short name, locked marks today.
        ArrayList<Lesson> week = new ArrayList<>();
        SimpleDateFormat dayName = new SimpleDateFormat("EEE", Locale.getDefault());
        calendar.setTimeInMillis(today);
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        for (int i = 1; i <= 7; i++) {
            long day = calendar.getTimeInMillis();
            boolean studied = (countToday && day == today) || getDuration(context, courseId, day) > 0;
            week.add(new Lesson(studied ? R.drawable.congratulations_no_days_active : R.drawable.congratulations_no_days,
                    dayName.format(new Date(day)), day == today));
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        return week;
    }

    @Override
    public void onPostExecute(ArrayList<Lesson> week) {
        if (callback != null) {
            callback.onLoaded(week);
        }
    }
}
