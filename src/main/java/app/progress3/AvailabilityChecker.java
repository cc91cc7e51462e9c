package app.progress3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.util.ArrayList;

import app.database.ProgressDatabaseHelper;
import app.database.UserDataDatabase;
import app.util.AppUtils;

/**
 * The levels the user has on the device, one row per course, app, level group and level in the
 * LevelsState table of languages_user_data.db, with the level's state (2 in use, 5 completed or
 * skipped and due for a content update). A level without a row is not on the device; its state
 * reads as 0.
 */
public class AvailabilityChecker {

    public static class Entry {
        public final int levelId, status;

        public Entry(int levelId, int status) {
            this.levelId = levelId;
            this.status = status;
        }

        public int getLevelId() {
            return levelId;
        }

        public int getStatus() {
            return status;
        }
    }

    public final Context context;

    public AvailabilityChecker(Context context) {
        this.context = context.getApplicationContext();
    }

    public final ProgressDatabaseHelper database() {
        return UserDataDatabase.getLanguagesInstance(context);
    }

    public final int queryState(String where, String[] args) {
        int state = 0;
        Cursor cursor = database().query("Select State from LevelsState where " + where + " order by LevelID", args);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                state = cursor.getInt(0);
            }
            cursor.close();
        }
        return state;
    }

    /**
     * The stored state of the level; onMobile does not change what is stored.
     */
    public int getLevelState(int courseId, int appId, int groupId, int levelId, boolean onMobile) {
        return queryState("LanguageID = ? and AppID = ? and GroupID = ? and LevelID = ?",
                new String[]{String.valueOf(courseId), String.valueOf(appId), String.valueOf(groupId), String.valueOf(levelId)});
    }

    public void setLevelState(int courseId, int appId, int groupId, int levelId, int state) {
        String[] args = {String.valueOf(courseId), String.valueOf(appId), String.valueOf(groupId), String.valueOf(levelId)};
        ContentValues values = new ContentValues();
        values.put("State", state);
        if (database().updateRows("LevelsState", values, "LanguageID = ? and AppID = ? and GroupID = ? and LevelID = ?", args) == 0) {
            values.put("LanguageID", courseId);
            values.put("AppID", appId);
            values.put("GroupID", groupId);
            values.put("LevelID", levelId);
            database().insertRow("LevelsState", null, values);
        }
    }

    public ArrayList<Entry> getEntries(int courseId, int appId) {
        ArrayList<Entry> entries = new ArrayList<>();
        Cursor cursor = database().query("Select LevelID, State from LevelsState where LanguageID = ? and AppID = ? order by LevelID",
                new String[]{String.valueOf(courseId), String.valueOf(appId)});
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    entries.add(new Entry(cursor.getInt(0), cursor.getInt(1)));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return entries;
    }

    /**
     * True when the app's level is on the device for the course.
     */
    public boolean isAvailable(int courseId, int appId, int levelId) {
        boolean found = false;
        Cursor cursor = database().query("Select State from LevelsState where LanguageID = ? and AppID = ? and LevelID = ?",
                new String[]{String.valueOf(courseId), String.valueOf(appId), String.valueOf(levelId)});
        if (cursor != null) {
            found = cursor.getCount() > 0;
            cursor.close();
        }
        return found;
    }

    /**
     * True when a level of the app is on the device for the course (the callers, wpActivity and
     * PromoDialogManager, pass the course id second).
     */
    public boolean isAvailable(int appId, int courseId) {
        boolean found = false;
        Cursor cursor = database().query("Select State from LevelsState where LanguageID = ? and AppID = ?",
                new String[]{String.valueOf(courseId), String.valueOf(appId)});
        if (cursor != null) {
            found = cursor.getCount() > 0;
            cursor.close();
        }
        return found;
    }

    /**
     * State of a level's resources as the download manager stored them for this version (kept in
     * GroupID); the callers (the wait screens) pass the app second and the level (their level
     * item's variant) fourth, as they do to ContentDownloadManager.downloadLevel. downloadOnWifi
     * does not change what is stored.
     */
    public int checkAvailability(int courseId, int appId, int versionCode, int levelId, boolean downloadOnWifi) {
        return getLevelState(courseId, appId, versionCode, levelId, !downloadOnWifi);
    }

    /**
     * State of the course's alphabet resources (app 1; the callers in DashboardFragment pass the
     * course id and retry with downloadAlphabet); unlocked does not change what is stored.
     */
    public int getDownloadStatus(int courseId, boolean unlocked) {
        return queryState("LanguageID = ? and AppID = ?", new String[]{String.valueOf(courseId), String.valueOf(1)});
    }

    /**
     * The app's level ids in the current course, as the comma list the SQL in-lists take.
     */
    public String getLevelIds(int appId) {
        return AppUtils.getLevelIds(context, appId);
    }

    /**
     * The app's level ids above level, joined by ", " for the hands-free warning; "" when none.
     */
    public String getLevelLabel(int appId, int level) {
        StringBuilder label = new StringBuilder();
        for (String id : getLevelIds(appId).split(",")) {
            if (!id.trim().isEmpty() && Integer.parseInt(id.trim()) > level) {
                label.append(label.length() > 0 ? ", " : "").append(id.trim());
            }
        }
        return label.toString();
    }

    /**
     * True when both language files of the app (the translation language's and the course
     * language's) are in the databases folder.
     */
    public boolean hasLanguageDatabases(int appType, int languageId) {
        String prefix = appType == 2 ? "Words_" : "Phrases_";
        return new File(context.getDatabasePath(prefix + AppUtils.getNativeLanguageId(context) + ".db").getPath()).exists()
                && new File(context.getDatabasePath(prefix + languageId + ".db").getPath()).exists();
    }
}
