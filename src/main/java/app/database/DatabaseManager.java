package app.database;

import android.content.Context;

/**
 * Hands out the helper of the bundled course database (Courses.db), where the alphabet course's
 * Media rows live.
 */
public class DatabaseManager {

    public static ProgressDatabaseHelper getInstance(Context context) {
        return LanguageDatabase.getInstance(context);
    }
}
