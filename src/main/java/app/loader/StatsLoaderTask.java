package app.loader;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import app.database.ProgressDatabaseHelper;
import app.database.UserDataDatabase;
import app.progress.ScoreRecord;
import app.progress3.StreakRepository;
import app.util.AppUtils;

/**
 * Loads the stats graph of one app of the current course: a ScoreRecord per period (fieldType is
 * the Calendar field of the period: day, week or month), oldest first, for the last PERIODS
 * periods up to the current one. score is the number of items learned in the period (words and
 * phrases by their learnedDay, letters by the time their subtopic reached full progress in
 * progressAbc), progress the minutes studied in the course then (inAppDuration).
 */
public class StatsLoaderTask extends AsyncTask<Void, Void, ArrayList<ScoreRecord>> {

    public interface ResultCallback {
        void onResult(ArrayList<ScoreRecord> result);
    }

    public static final int PERIODS = 7;

    public final WeakReference<Context> contextRef;
    public int appId;
    public int fieldType = Calendar.DAY_OF_MONTH;
    public ResultCallback callback;

    public StatsLoaderTask(Context context) {
        contextRef = new WeakReference<>(context.getApplicationContext());
    }

    public StatsLoaderTask(Context context, int appId, int fieldType) {
        this(context);
        this.appId = appId;
        this.fieldType = fieldType;
    }

    public void setResultCallback(ResultCallback callback) {
        this.callback = callback;
    }

    /**
     * The periods with nothing learned or studied, for a user without progress.
     */
    public ArrayList<ScoreRecord> getDefaultStats() {
        ArrayList<ScoreRecord> records = new ArrayList<>();
        for (long start : getPeriodStarts()) {
            records.add(new ScoreRecord(0, 0f, new Date(start), null));
        }
        return records;
    }

    /**
     * Start times of the last PERIODS periods, oldest first; the last one is the current period.
     */
    public final long[] getPeriodStarts() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(AppUtils.getDayStart(AppUtils.getCurrentDayTime()));
        if (fieldType == Calendar.WEEK_OF_YEAR) {
            calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
        } else if (fieldType == Calendar.MONTH) {
            calendar.set(Calendar.DAY_OF_MONTH, 1);
        }
        long[] starts = new long[PERIODS];
        for (int i = PERIODS - 1; i >= 0; i--) {
            starts[i] = calendar.getTimeInMillis();
            calendar.add(fieldType, -1);
        }
        return starts;
    }

    /**
     * Index of the period holding the time, -1 before the first one.
     */
    public final int periodOf(long[] starts, long time) {
        for (int i = starts.length - 1; i >= 0; i--) {
            if (time >= starts[i]) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public ArrayList<ScoreRecord> doInBackground(Void... voids) {
        Context context = contextRef.get();
        if (context == null) {
            return null;
        }
        String courseId = String.valueOf(AppUtils.getCurrentCourseId(context));
        long[] starts = getPeriodStarts();
        int[] learned = new int[PERIODS];
        long[] studied = new long[PERIODS];

        // Times before the first period are skipped below (periodOf gives -1).
        String query;
        if (appId == 2 || appId == 3) {
            query = "Select learnedDay from " + AppUtils.getProgressTableName(context, appId) + " where languageID = ? and activityState != 0 and learnedDay != 0";
        } else {
            query = "Select MAX(DataTime) from progressAbc where languageID = ? group by SubtopicID having SUM(Progress) >= 1";
        }
        ProgressDatabaseHelper database = UserDataDatabase.getInstance(context);
        Cursor cursor = database.query(query, new String[]{courseId});
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    int period = periodOf(starts, cursor.getLong(0));
                    if (period >= 0) {
                        learned[period]++;
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        for (long[] day : new StreakRepository(context).getDailyStudyTimes(context, starts[0], AppUtils.getCurrentDayTime())) {
            int period = periodOf(starts, day[0]);
            if (period >= 0) {
                studied[period] += day[1];
            }
        }

        ArrayList<ScoreRecord> records = new ArrayList<>();
        for (int i = 0; i < PERIODS; i++) {
            records.add(new ScoreRecord(learned[i], studied[i] / 60000f, new Date(starts[i]), null));
        }
        return records;
    }

    @Override
    public void onPostExecute(ArrayList<ScoreRecord> result) {
        if (callback != null && result != null) {
            callback.onResult(result);
        }
    }
}
