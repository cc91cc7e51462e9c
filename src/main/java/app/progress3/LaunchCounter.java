package app.progress3;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import java.util.ArrayList;

import app.database.UserDataDatabase;
import app.util.AppPreferences;

/**
 * The courses the current user has started, read once from the Courses table of the user
 * database, in the order they were added. The current course is the stored course code.
 */
public class LaunchCounter {

    public final Context context;
    public final ArrayList<Integer> courses = new ArrayList<>();

    public LaunchCounter(Context context) {
        this.context = context.getApplicationContext();

        Cursor cursor = UserDataDatabase.getInstance(this.context).query("Select LanguageID from Courses");
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    if (!courses.contains(cursor.getInt(0))) {
                        courses.add(cursor.getInt(0));
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
    }

    public ArrayList<Integer> getCourseIds() {
        return courses;
    }

    public ArrayList<Integer> getCourses() {
        return courses;
    }

    /**
     * Number of started courses; 0 or 1 means a single-course user.
     */
    public int getCount() {
        return courses.size();
    }

    /**
     * The first course the user started, or null when there is none.
     */
    public Integer getFirstLaunch() {
        return courses.isEmpty() ? null : courses.get(0);
    }

    /**
     * -1 when no course was stored for the current user.
     */
    public int getCurrent() {
        return AppPreferences.getCurrentCourseCode(context);
    }

    /**
     * Adds the course to the started courses unless it is there already.
     */
    public void setCourseId(int courseId) {
        if (!courses.contains(courseId)) {
            ContentValues values = new ContentValues();
            values.put("LanguageID", courseId);
            UserDataDatabase.getInstance(context).insertRow("Courses", null, values);
            courses.add(courseId);
        }
    }

    public void setCourseSelected(int courseId) {
        AppPreferences.setCurrentCourseCode(context, courseId);
    }

    public void setPrimaryVoice(int voiceType) {
        saveVoice("primary_voice_", voiceType);
    }

    public void setSecondaryVoice(int voiceType) {
        saveVoice("secondary_voice_", voiceType);
    }

    // Voices are kept per user database, like the other per-user preferences.
    public final void saveVoice(String key, int voiceType) {
        SharedPreferences pref = context.getSharedPreferences("languages_user_voices", Context.MODE_PRIVATE);
        pref.edit().putInt(key + AppPreferences.getCurrentUserDb(context), voiceType).apply();
    }
}
