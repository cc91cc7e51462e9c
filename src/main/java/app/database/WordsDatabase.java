/*
 * Keeps one process-wide helper for FEL_Words.db, built lazily from the application context;
 * closeInstance closes it and clears the field, so the next getInstance opens a new one.
 */
package app.database;

import android.content.Context;

public class WordsDatabase extends ProgressDatabaseHelper {


    public static WordsDatabase instance;


    public WordsDatabase(Context context, String databaseName, Integer databaseVersion) {
        super(context.getApplicationContext(), databaseName, databaseVersion);
    }


    //cleaning method
    public static void closeInstance() {
        if (instance != null) {
            instance.close();
            instance = null;
        }
    }


    public static synchronized WordsDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new WordsDatabase(context.getApplicationContext(), "FEL_Words.db", 29);
        }
        return instance;
    }
}
