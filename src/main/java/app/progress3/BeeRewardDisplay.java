package app.progress3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import app.database.ProgressDatabaseHelper;
import app.database.UserDataDatabase;
import app.util.AppPreferences;
import app.util.AppUtils;

/**
 * The rewards a game earns: flowers, kept in the preferences, and bees, kept per course and app in
 * the earnings table of the user database.
 */
public class BeeRewardDisplay {

    public static class BeeReward {
        public final int scene, lesson, bees;

        public BeeReward(int scene, int lesson, int bees) {
            this.scene = scene;
            this.lesson = lesson;
            this.bees = bees;
        }

        /** The course. */
        public int getScene() {
            return scene;
        }

        /** The app (1 alphabet, 2 words, 3 phrases). */
        public int getLesson() {
            return lesson;
        }

        public int getBees() {
            return bees;
        }
    }

    /**
     * Grants a finished game's flowers and the bees of its app in the current course.
     */
    public void addFlowers(Context context, int appId, int flowers, int bees) {
        if (flowers != 0) {
            AppPreferences.addFlowers(context, flowers);
        }
        if (bees != 0) {
            int courseId = AppUtils.getCurrentCourseId(context);
            ProgressDatabaseHelper db = UserDataDatabase.getInstance(context);
            ContentValues values = new ContentValues();
            values.put("bees", getBeeCounts(context, courseId, appId)[1] + bees);
            if (db.updateRows("earnings", values, "courseID = ? AND appID = ?", new String[]{String.valueOf(courseId), String.valueOf(appId)}) == 0) {
                values.put("courseID", courseId);
                values.put("appID", appId);
                db.insertRow("earnings", null, values);
            }
        }
    }

    /**
     * {flowers} of the current user.
     */
    public int[] getFlowerCounts(Context context) {
        return new int[]{AppPreferences.getFlowers(context)};
    }

    /**
     * {appId, bees} of the app in the course.
     */
    public int[] getBeeCounts(Context context, int courseId, int appId) {
        return new int[]{appId, sumBees(context, "courseID = ? and appID = ?", new String[]{String.valueOf(courseId), String.valueOf(appId)})};
    }

    /**
     * Bees of the current course, all apps together.
     */
    public int getBeeCount(Context context) {
        return sumBees(context, "courseID = ?", new String[]{String.valueOf(AppUtils.getCurrentCourseId(context))});
    }

    /**
     * {bees of the current course, bees of all courses}.
     */
    public int[] getCounts(Context context) {
        return new int[]{getBeeCount(context), sumBees(context, "1", null)};
    }

    public ArrayList<BeeReward> getBeeRewards(Context context) {
        ArrayList<BeeReward> rewards = new ArrayList<>();
        Cursor cursor = UserDataDatabase.getInstance(context).query("Select courseID, appID, bees from earnings");
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    rewards.add(new BeeReward(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2)));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return rewards;
    }

    public final int sumBees(Context context, String where, String[] args) {
        int bees = 0;
        Cursor cursor = UserDataDatabase.getInstance(context).query("Select SUM(bees) from earnings where " + where, args);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                bees = cursor.getInt(0);
            }
            cursor.close();
        }
        return bees;
    }
}
