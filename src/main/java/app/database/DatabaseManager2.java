/*
 * Keeps one shared helper for the phrases database, built lazily on the application context;
 * closeInstance closes it and clears the field, so the next getInstance opens a new one.
 */
package app.database;

import android.content.Context;

/**
 * The bundled phrases database FEL_Phrases.db (app type 3), opened like FEL_Words.db.
 */
public class DatabaseManager2 extends ProgressDatabaseHelper {

    public static DatabaseManager2 instance;

    public DatabaseManager2(Context context, String databaseName, Integer databaseVersion) {
        super(context.getApplicationContext(), databaseName, databaseVersion);
    }

    public static void closeInstance() {
        if (instance != null) {
            instance.close();
            instance = null;
        }
    }

    /**
     * Synchronized so that two first calls at once build only one helper. The file name and
     * version are fixed here, so every caller gets the same database.
     */
    public static synchronized DatabaseManager2 getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseManager2(context.getApplicationContext(), "FEL_Phrases.db", 26);
        }
        return instance;
    }
}
