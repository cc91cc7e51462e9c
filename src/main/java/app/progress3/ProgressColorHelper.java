package app.progress3;

import android.content.Context;
import android.database.Cursor;

import app.database.UserDataDatabase;

/**
 * Progress values for the performance screen's coloured segments, read from the totalProgress
 * table of the user database.
 */
public class ProgressColorHelper {

    /**
     * The stored overall progress of the app in the course, 0 when none was stored.
     */
    public float getProgressValue(Context context, int courseId, int appId) {
        float progress = 0;
        Cursor cursor = UserDataDatabase.getInstance(context).query("Select progress from totalProgress where course = ? and app = ?",
                new String[]{String.valueOf(courseId), String.valueOf(appId)});
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                progress = cursor.getFloat(0);
            }
            cursor.close();
        }
        return progress;
    }
}
