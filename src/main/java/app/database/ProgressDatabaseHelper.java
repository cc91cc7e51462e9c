/*
 * Wraps one SQLite connection per subclass and opens it during construction through openDatabase.
 * For the two bundled content files, openDatabase opens the file straight from the databases
 * directory, with a corruption handler that restores the asset copy and triggers a content
 * download. Any other name goes through SQLiteOpenHelper, where onCreate builds the per-user
 * progress schema. The query, insert, update, delete and exec wrappers each call ensureOpen first,
 * then swallow errors and return null or 0. The static copy helpers overwrite database files with
 * bundled assets and store row counts in preferences.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

import app.events.ReloadEvent;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ContentDownloadManager;

abstract public class ProgressDatabaseHelper extends SQLiteOpenHelper {

    /**
     * The connection every wrapper uses. It is null after close, or when openDatabase failed or
     * found no bundled file, and ensureOpen tries to reopen it.
     */
    public SQLiteDatabase database;

    /**
     * A weak reference to the application context. Once it is cleared, openDatabase does nothing
     * and the database stays as it was.
     */
    public WeakReference<Context> contextRef;
    /**
     * Set while onCorruption restores a file, so a nested corruption callback during the restore
     * does not start a second restore.
     */
    public boolean recovering = false;

    /**
     * Shared column list, so progressWords and progressPhrases get identical schemas. The changed
     * column is NOT NULL with no default, so every insert into these tables must supply it.
     */
    public static String wordColumnDefinitions ="id integer primary key autoincrement, " +
            "languageID INTEGER DEFAULT (0), " +
            "p_WP_ID INTEGER DEFAULT (0), " +
            "gamesPlayedStatus INTEGER DEFAULT (0), " +
            "gamesBestAnswerStatus INTEGER DEFAULT (0), " +
            "gamesLastAnswerStatus INTEGER DEFAULT (0), " +
            "iterationsPlayedStatus INTEGER DEFAULT (0), " +
            "iterationsBestAnswerStatus INTEGER DEFAULT (0), " +
            "iterationsLastAnswerStatus INTEGER DEFAULT (0), " +
            "sessionDayStamp INTEGER DEFAULT (0), " +
            "sessionIterationsPlayedStatus INTEGER DEFAULT (0), " +
            "sessionOptions INTEGER DEFAULT (0), " +
            "activityState INTEGER DEFAULT (0), " +
            "activityCorrectAnswerDate NUMERIC DEFAULT (0), " +
            "activityCycle INTEGER DEFAULT (0), " +
            "activityExpiration NUMERIC DEFAULT (0), " +
            "answers INTEGER DEFAULT (0), " +
            "correctness INTEGER DEFAULT (0), " +
            "views INTEGER DEFAULT (0), " +
            "learnedDay NUMERIC DEFAULT (0), " +
            "isKnow INTEGER DEFAULT (0), " +
            "knowEd NUMERIC DEFAULT (0), " +
            "changed BOOL NOT NULL, " +
            "timestamp INTEGER DEFAULT (0)";

    /**
     * IF NOT EXISTS makes these statements no-ops when the table is already there.
     */
    public static final String createWordsTableSql = "CREATE TABLE IF NOT EXISTS progressWords (" + wordColumnDefinitions + ")";
    public static final String createPhrasesTableSql = "CREATE TABLE IF NOT EXISTS progressPhrases ( " + wordColumnDefinitions + ")";

    /**
     * Name of the current user's database, read from preferences on every openDatabase. onCreate
     * builds tables only when this helper's database name matches it.
     */
    public String userKey;
    /**
     * The name given to the constructor. openDatabase compares it against the bundled file names
     * to choose how to open.
     */
    public String fileName;

    public ProgressDatabaseHelper(Context c, String name, Integer version) {

        super(c.getApplicationContext(), name, null, version);

        contextRef = new WeakReference<>(c.getApplicationContext());

        fileName = name;

        // openDatabase is final, but getWritableDatabase inside it may call onCreate from this
        // constructor, before any subclass constructor body runs.
        openDatabase();
    }

    /**
     * Streams the named asset into the databases directory under the same file name, overwriting
     * any existing file. Returns false if opening, reading, writing or either close throws.
     */
    public static boolean copyAssetToDatabase(Context context, String assetName) {

        boolean srcDbExists = true;
        AssetManager assetManager = context.getAssets();
        InputStream in = null;
        OutputStream out = null;

        try {

            in = assetManager.open(assetName);
            // Only the parent directory of this path is used, so the file itself need not exist.
            File dstDb = context.getDatabasePath("A");
            File dstDir = new File(dstDb.getParent());
            // FileOutputStream cannot create missing parent directories, so the directory is
            // ensured first.
            AppUtils.ensureDirectory(dstDir.toString());
            File dst = new File(dstDir, assetName);
            out = new FileOutputStream(dst);

            // Copies in 32 KiB chunks until read returns -1, writing only the bytes actually read,
            // so the last partial chunk is not padded.
            byte[] buffer = new byte[32*1024];
            int read;

            while ((read = in.read(buffer)) != -1)
                out.write(buffer, 0, read);
        }
        catch (IOException e)
        {
            // Any IOException marks the copy as failed; the finally block still closes both
            // streams.
            srcDbExists = false;
        }
        finally
        {

            // A failed close also counts as a failed copy
            if (in != null)
                try { in.close(); } catch (IOException e) { srcDbExists = false; }
            if (out != null)
                try { out.close(); } catch (IOException e) { srcDbExists = false; }
        }

        return srcDbExists;
    }

    /**
     * Closes the open helper of the bundled database, then replaces its file with the asset copy.
     * The words and phrases files bring the bundled language files (Words_<id>.db,
     * Phrases_<id>.db) that their queries attach. Returns false if the main copy fails.
     */
    public static boolean copyDatabase(Context context, String assetName) {

        // Stays null for Courses.db and unknown names, which skips the extra language-file step
        // below.
        String languagePrefix = null;
        // The count of the copied content the premium and store screens show, and its table.
        String countKey = null, countTable = null;

        // The matching instance is closed before its file is overwritten.
        if (assetName.equals("FEL_Words.db")) {
            WordsDatabase.closeInstance();
            languagePrefix = "Words_";
            countKey = "words";
            countTable = "Words";
        } else if (assetName.equals("FEL_Phrases.db")) {
            DatabaseManager2.closeInstance();
            languagePrefix = "Phrases_";
            countKey = "phrases";
            countTable = "Phrases";
        } else if (assetName.equals("Courses.db")) {
            LanguageDatabase.closeInstance();
            countKey = "courses";
            countTable = "Languages";
        }

        // Example: copyDatabase(ctx, "FEL_Words.db") closes WordsDatabase, copies the file, stores
        // the row count of Words under "words", then copies every asset named Words_*.db.
        boolean copied = copyAssetToDatabase(context, assetName);

        if (copied && countKey != null) {
            // Try-with-resources closes both the cursor and the read-only copy. Any failure, such
            // as a missing table, is swallowed and leaves the stored count unchanged.
            try (SQLiteDatabase copy = SQLiteDatabase.openDatabase(context.getDatabasePath(assetName).getPath(), null, SQLiteDatabase.OPEN_READONLY);
                 Cursor cursor = copy.rawQuery("Select count(*) from " + countTable, null)) {
                if (cursor.moveToFirst()) {
                    AppPreferences.setAvailableResource(context, countKey, cursor.getInt(0));
                }
            } catch (Exception e) {
            }
        }

        // Results of the extra copies are ignored; only the main copy decides the return value.
        if (copied && languagePrefix != null) {
            try {
                // list("") lists only the asset root, so files in subfolders never match.
                String[] assets = context.getAssets().list("");
                if (assets != null) {
                    for (String name : assets) {
                        if (name.startsWith(languagePrefix) && name.endsWith(".db")) {
                            copyAssetToDatabase(context, name);
                        }
                    }
                }
            } catch (IOException e) {
            }
        }

        return copied;
    }

    /**
     * Errors are swallowed, so the caller cannot tell whether the statement ran.
     */
    public void execSqlSafely(String sql) {
        if(ensureOpen()){
            try {
                database.execSQL(sql);
            }catch(Exception ex){

            }
        }
    }

    /**
     * Nulling the field makes ensureOpen reopen on the next wrapper call.
     */
    @Override
    public synchronized void close() {

        if(database != null){
            database.close();
            database = null;
        }
    }

    /**
     * Attaches <databaseName>.db from the databases directory under the alias databaseName, so its
     * tables are addressed as databaseName.table. When the file is missing nothing is attached,
     * and later queries that use the alias fail and return null.
     */
    public void attachDatabase(Context c, String databaseName) {

        String path = c.getApplicationContext().getDatabasePath(databaseName + ".db").toString();
        File fileName = new File(path);

        if(fileName.exists()) {
            execSqlSafely("ATTACH '" + path + "' AS " + databaseName);
        }
    }

    // Reopens the database if it was closed; always reports it as usable
    public boolean ensureOpen() {

        // A null or closed connection both trigger a reopen. If reopening fails, database may stay
        // null; callers catch the resulting exception and return null or 0.
        if (database == null || (database!=null && !database.isOpen())) {
            // Records a Crashlytics custom key containing userKey before reopening.
            FirebaseCrashlytics.getInstance().setCustomKey("lremkvlekrve", userKey + " is closed!!! We reopen it");
            openDatabase();
        }
        return true;
    }

    public void deleteRows(String table, String where, String[] args) {
        if(ensureOpen()){
            try {
                database.delete(table, where, args);
            }catch (Exception e){
            }
        }
    }

    /**
     * Mirrors attachDatabase and runs only when the file exists. A failing DETACH is swallowed by
     * execSqlSafely.
     */
    public void detachDatabase(Context c, String databaseName) {

        String path = c.getApplicationContext().getDatabasePath(databaseName + ".db").toString();
        File fileName = new File(path);

        if(fileName.exists()) {
            execSqlSafely("DETACH DATABASE " + databaseName);
        }
    }

    /**
     * Returns null on failure. Callers must check for null and close the returned cursor.
     */
    public Cursor query(String query) {

        if(ensureOpen()) {
            try {
                return database.rawQuery(query, null);
            }catch (Exception e){

            }
        }
        return null;
    }

    /**
     * Like query, with the values bound to the statement's ? placeholders.
     */
    public Cursor query(String query, String[] args) {

        if(ensureOpen()) {
            try {
                return database.rawQuery(query, args);
            }catch (Exception e){

            }
        }
        return null;
    }

    /**
     * Does nothing once the context is gone. userKey is refreshed on every call, so a user switch
     * is picked up on reopen.
     */
    public final void openDatabase() {

        if(contextRef.get() != null){

            userKey = AppPreferences.getCurrentUserDb(contextRef.get());
            try {
                // The bundled files bypass SQLiteOpenHelper, so onCreate never runs on them. They
                // open read-write with NO_LOCALIZED_COLLATORS, which skips locale setup.
                if (fileName.equals("FEL_Words.db") || fileName.equals("FEL_Phrases.db")) {

                    File dbFile = new File(contextRef.get().getDatabasePath("A").getParent() + "/" + fileName);
                    // A missing file leaves database untouched. The setMaxSqlCacheSize call below
                    // then throws on a null connection, and that exception is caught.
                    if (dbFile.exists()) {
                        database = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS, new DatabaseErrorHandler() {
                            @Override
                            public void onCorruption(SQLiteDatabase sqLiteDatabase) {

                                // The restore copies the asset over the corrupted file and resets
                                // the group-created preferences to -1. If downloadLanguageData
                                // returns false, it marks the database as absent and posts the
                                // reload at once; otherwise onDone marks it present and posts the
                                // reload. The words branch passes 2, the phrases branch 3.
                                if (!recovering) {
                                    recovering = true;

                                    // Replace the corrupted file with the bundled copy and reset the related state
                                    if (copyAssetToDatabase(contextRef.get(), fileName)) {
                                        if (fileName.equals("FEL_Words.db")) {
                                            AppPreferences.setCourseGroupsCreatedForWords(contextRef.get(), -1);
                                            AppPreferences.setNativeGroupsCreatedForWords(contextRef.get(), -1);

                                            if (!ContentDownloadManager.getInstance(contextRef.get(), false).downloadLanguageData(2, new ContentDownloadManager.DoneCallback() {
                                                @Override
                                                public void onDone() {
                                                    AppPreferences.setWordsDatabaseExists(contextRef.get(), true);
                                                    EventBus.getDefault().post(new ReloadEvent(2, 101));
                                                }
                                            })) {
                                                AppPreferences.setWordsDatabaseExists(contextRef.get(), false);
                                                EventBus.getDefault().post(new ReloadEvent(2, 101));
                                            }
                                        } else {
                                            AppPreferences.setCourseGroupsCreatedForPhrases(contextRef.get(), -1);
                                            AppPreferences.setNativeGroupsCreatedForPhrases(contextRef.get(), -1);

                                            if (!ContentDownloadManager.getInstance(contextRef.get(), false).downloadLanguageData(3, new ContentDownloadManager.DoneCallback() {
                                                @Override
                                                public void onDone() {
                                                    AppPreferences.setPhrasesDatabaseExists(contextRef.get(), true);
                                                    EventBus.getDefault().post(new ReloadEvent(3, 101));
                                                }
                                            })) {
                                                AppPreferences.setPhrasesDatabaseExists(contextRef.get(), false);
                                                EventBus.getDefault().post(new ReloadEvent(3, 101));
                                            }
                                        }
                                    }

                                    // The flag is cleared even when the copy fails, so a later
                                    // corruption tries again.
                                    recovering = false;
                                }
                            }
                        });
                    }
                } else {
                    // SQLiteOpenHelper creates a missing file and calls onCreate for it; onUpgrade
                    // adds nothing.
                    database = getWritableDatabase();
                }
                // Caches up to 50 compiled statements for this connection.
                database.setMaxSqlCacheSize(50);
            }catch(Exception ex){

            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Tables are built only when this helper's name equals userKey, ignoring case.
        // SQLiteOpenHelper calls onCreate once per new file, so a file created under another user
        // name never gets these tables from here.
        if (db != null && getDatabaseName().equalsIgnoreCase(userKey)) {
            FirebaseCrashlytics.getInstance().setCustomKey("fmker", getDatabaseName() + " != null");

            db.execSQL("CREATE TABLE IF NOT EXISTS earnings ( id integer primary key autoincrement, courseID integer, appID integer, bees integer);");
            db.execSQL("CREATE TABLE IF NOT EXISTS hints ( id integer primary key autoincrement, easyHints integer, smartHints integer, crownHints integer);");

            db.execSQL(createWordsTableSql);
            db.execSQL(createPhrasesTableSql);

            db.execSQL("CREATE TABLE IF NOT EXISTS totalProgress ( id integer primary key autoincrement, course integer, app integer, progress float, timestamp integer);");
            db.execSQL("CREATE TABLE IF NOT EXISTS Courses (LanguageID integer NOT NULL);");

            // This comparison is case-sensitive, unlike the one above, so LevelsState exists only
            // in a file with exactly this name.
            if(getDatabaseName().equals("languages_user_data.db")) {

                db.execSQL("CREATE TABLE IF NOT EXISTS LevelsState (LanguageID integer NOT NULL, AppID integer NOT NULL, GroupID integer NOT NULL, LevelID integer NOT NULL, State integer NOT NULL);");
            }

            db.execSQL("CREATE TABLE IF NOT EXISTS Notifications (type integer DEFAULT (0), id integer DEFAULT (0), language integer DEFAULT (0), title TEXT NOT NULL, message TEXT NOT NULL, question TEXT NOT NULL);");

            // FTS3 ignores declared column types and constraints, so the columns of this virtual
            // table hold untyped values and id is an ordinary column.
            db.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS alphabetWrongExceptions USING fts3 (id INTEGER primary key autoincrement, ExcWordID integer, ExcSubtopicID integer);");

            db.execSQL("CREATE TABLE IF NOT EXISTS progressAbc (id INTEGER primary key autoincrement, languageID integer, TopicID integer, SubtopicID integer, GameID integer, GameType integer, Progress decimal, DataTime integer, changed integer default(0));");

            db.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS alphabetWordsState USING fts3 (id INTEGER primary key autoincrement, languageID integer, TopicID integer, SubtopicID integer, GameType integer, FormulaID integer, WordID integer, Correct integer, Wrong integer, LastType boolean);");

            db.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS alphabetWrongExceptions USING fts3 (id INTEGER primary key autoincrement, languageID integer, ExcWordID integer, ExcSubtopicID integer);");

            db.execSQL("CREATE TABLE IF NOT EXISTS inAppDuration ( id INTEGER primary key autoincrement, courseID INTEGER, day NUMERIC DEFAULT (0), duration NUMERIC DEFAULT (0), sync INTEGER DEFAULT (0));");

            db.execSQL("CREATE TABLE IF NOT EXISTS levelProgress ( id INTEGER primary key autoincrement, course INTEGER DEFAULT (0), app INTEGER DEFAULT (0), level TEXT NOT NULL, type TEXT NOT NULL, progress FLOAT);");

            db.execSQL("CREATE TABLE IF NOT EXISTS OldPhrases ( id INTEGER primary key autoincrement, courseID INTEGER DEFAULT (0), lastTimestamp NUMERIC DEFAULT (0), status INTEGER DEFAULT (0));");

            db.execSQL("CREATE TABLE IF NOT EXISTS dashboardProgress ( id INTEGER primary key autoincrement, courseId INTEGER DEFAULT (0), appId INTEGER DEFAULT (0), topicId INTEGER DEFAULT (0), subtopicId INTEGER DEFAULT (0), type INTEGER DEFAULT (0), progress FLOAT DEFAULT (0));");
        }
    }

    /**
     * Version increases add no tables or columns; existing files keep their schema.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }

    /**
     * The new row id is discarded, and failures are silent.
     */
    public void insertRow(String table, String optional, ContentValues values) {
        if (ensureOpen()) {
            try {
                database.insert(table, optional, values);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns the number of affected rows. A return of 0 also covers a closed connection or an
     * error, so callers cannot tell these cases apart.
     */
    public int updateRows(String table, ContentValues values, String where, String[] args) {
        if (ensureOpen()) {
            try {
                return database.update(table, values, where, args);
            } catch (Exception e) {
            }
        }

        return 0;
    }
}
