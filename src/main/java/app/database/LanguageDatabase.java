package app.database;

import android.content.Context;
import android.database.Cursor;

/**
 * The bundled course database Courses.db: languages, their descriptors, IPA signs and the Media
 * rows of the alphabet course (app type 1).
 */
public class LanguageDatabase extends ProgressDatabaseHelper {

    public static LanguageDatabase instance;

    public LanguageDatabase(Context context, String databaseName, Integer databaseVersion) {
        super(context.getApplicationContext(), databaseName, databaseVersion);
    }

    public static void closeInstance() {
        if (instance != null) {
            instance.close();
            instance = null;
        }
    }

    public static synchronized LanguageDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new LanguageDatabase(context.getApplicationContext(), "Courses.db", 8);
        }
        return instance;
    }

    /**
     * Same as query: null on failure, the caller closes the cursor.
     */
    public Cursor rawQuery(String query) {
        return query(query);
    }
}
