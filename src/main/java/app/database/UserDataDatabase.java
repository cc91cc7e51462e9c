/*
 * Opens the per-user and the shared languages user-data SQLite databases as two lazily created
 * singletons and carries their schema and data forward when the stored version is older. onUpgrade
 * records the old version, then runs an else-if chain for old versions up to 6, followed by
 * cumulative checks up to 17. Each step calls one of the create, alter, rebuild or migrate helpers
 * below against the passed SQLiteDatabase. Several steps also move settings out of SQLite into
 * AppPreferences, reaching the Context through contextRef. fixProgressAbc sits outside the upgrade
 * path: it rewrites alphabet progress rows using lookups in the Media table of the database
 * returned by DatabaseManager.getInstance.
 */
package app.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

import app.progress2.Settings2;
import app.util.AppPreferences;
import app.util.AppUtils;

public class UserDataDatabase extends ProgressDatabaseHelper {


    /**
     * Process-wide singletons: getInstance fills userDataInstance and getLanguagesInstance fills
     * languagesInstance, while closeAll closes and clears both.
     */
    public static UserDataDatabase userDataInstance;
    public static UserDataDatabase languagesInstance;


    public UserDataDatabase(Context context, String databaseName, Integer databaseVersion) {
        super(context, databaseName, databaseVersion);
    }


    /**
     * Closes each open singleton and nulls its field, so the next getInstance or
     * getLanguagesInstance call builds a new helper. For the per-user one, that means re-reading
     * the current database name from preferences.
     */
    public static void closeAll() {
        if (userDataInstance != null) {
            userDataInstance.close();
            userDataInstance = null;
        }
        if (languagesInstance != null) {
            languagesInstance.close();
            languagesInstance = null;
        }
    }

    /**
     * The file name is read from preferences only when the instance is first built, so a later
     * change of current user has no effect until closeAll clears the field. With a null context it
     * creates nothing and returns whatever is cached, possibly null.
     */
    public static synchronized UserDataDatabase getInstance(Context context) {
        if (userDataInstance == null && context != null) {
            String databaseName = AppPreferences.getCurrentUserDb(context);
            userDataInstance = new UserDataDatabase(context, databaseName, 18);
        }
        return userDataInstance;
    }

    /**
     * Same lazy pattern as getInstance, but over the fixed file languages_user_data.db.
     */
    public static synchronized UserDataDatabase getLanguagesInstance(Context context) {
        if (languagesInstance == null && context != null) {
            languagesInstance = new UserDataDatabase(context, "languages_user_data.db", 18);
        }
        return languagesInstance;
    }


    /**
     * Copies the global keyboard setting into the per-course settings of the current course under
     * the key kb.
     */
    public final void saveKeyboardPref() {
        int keyboard = AppPreferences.getKbSetting(contextRef.get());
        int currentScene = AppUtils.getCurrentCourseId(contextRef.get());
        AppPreferences.putSettingForScene(contextRef.get(), currentScene, "kb", keyboard);
    }


    /**
     * Closes both singletons, not only this instance.
     */
    public void release() {
        closeAll();
    }

    /**
     * The table creators use IF NOT EXISTS, so running one on a database that already has the
     * table changes nothing.
     */
    public final void createInAppDuration(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS inAppDuration " +
                "( id INTEGER primary key autoincrement, " +
                "courseID INTEGER, " +
                "day NUMERIC DEFAULT (0), " +
                "duration NUMERIC DEFAULT (0), " +
                "sync INTEGER DEFAULT (0));");
    }

    public final void createLevelProgress(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS levelProgress " +
                "( id INTEGER primary key autoincrement, " +
                "course INTEGER DEFAULT (0), " +
                "app INTEGER DEFAULT (0), " +
                "level TEXT NOT NULL, " +
                "type TEXT NOT NULL, " +
                "progress FLOAT);");
    }

    public final void createOldPhrases(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS OldPhrases " +
                "( id INTEGER primary key autoincrement, " +
                "courseID INTEGER DEFAULT (0), " +
                "lastTimestamp NUMERIC DEFAULT (0), " +
                "status INTEGER DEFAULT (0));");
    }

    public final void createDashboardProgress(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS dashboardProgress " +
                "( id INTEGER primary key autoincrement, " +
                "courseId INTEGER DEFAULT (0), " +
                "appId INTEGER DEFAULT (0), " +
                "topicId INTEGER DEFAULT (0), " +
                "subtopicId INTEGER DEFAULT (0), " +
                "type INTEGER DEFAULT (0), " +
                "progress FLOAT DEFAULT (0));");
    }

    /**
     * Reads only the first row of userSettings and spreads its values into AppPreferences. Three
     * go in as global settings, five as settings for the current course, then three more global
     * ones, the last a fixed 10. The so key takes the raw sound column, while the others go
     * through Settings2 getters. Any exception, such as a column the table lacks, is swallowed and
     * stops the copy at that point, and the upgrade carries on.
     */
    public final void migrateUserSettings(SQLiteDatabase db) {
        try {
            String query = "Select sound, speechRate, goal, child, imageQuality, learnArticles, " +
                    "justToSpeak, stressMarks, transliteration, keyboard, userFbLike, userDataPrivacy " +
                    "from userSettings";
            Cursor cursor = db.rawQuery(query, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    // Column positions follow the select list: 0 is sound, 1 is speechRate, 2 is
                    // goal, and so on through 11 for userDataPrivacy. The fixed 1f, 1f, 0, 0 and
                    // the int array fill constructor slots that have no column.
                    Settings2 oldSettings = new Settings2(cursor.getInt(0), cursor.getFloat(1), 1f, 1f, cursor.getInt(2),
                            cursor.getInt(3), cursor.getInt(4), cursor.getInt(5), cursor.getInt(6), cursor.getInt(7), cursor.getInt(8),
                            cursor.getInt(9), cursor.getInt(10), cursor.getInt(11), 0, 0, new int[2]);

                    // The current course decides which per-course settings receive the migrated
                    // values.
                    int currentScene = AppUtils.getCurrentCourseId(contextRef.get());
                    //global settings
                    AppPreferences.putGlobalSetting(contextRef.get(), "so", cursor.getInt(0));
                    AppPreferences.putGlobalSetting(contextRef.get(), "sr", oldSettings.getSpeedRatio());
                    AppPreferences.putGlobalSetting(contextRef.get(), "ch", oldSettings.getChannel());
                    //scene settings
                    AppPreferences.putSettingForScene(contextRef.get(), currentScene, "la", oldSettings.getLayoutMode());
                    AppPreferences.putSettingForScene(contextRef.get(), currentScene, "js", oldSettings.getJumpStyle());
                    AppPreferences.putSettingForScene(contextRef.get(), currentScene, "sm", oldSettings.getScreenMode());
                    AppPreferences.putSettingForScene(contextRef.get(), currentScene, "tr", oldSettings.resolveTransitionMode(contextRef.get()));
                    AppPreferences.putSettingForScene(contextRef.get(), currentScene, "kb", oldSettings.getKeyboardMode());

                    AppPreferences.putGlobalSetting(contextRef.get(), "fs", oldSettings.getFileSize());
                    AppPreferences.putGlobalSetting(contextRef.get(), "dp", oldSettings.getDisplayPosition());
                    AppPreferences.putGlobalSetting(contextRef.get(), "ir", 10);
                }
                cursor.close();
            }
        } catch (Exception e) {

        }
    }

    // Re-links alphabet progress to the media entries that carry the same letters
    public void fixProgressAbc(int version) {
        // progress holds one row per LanguageID and SubtopicID group from progressAbc. toDelete
        // collects the groups that found a match, and toInsert collects the rewritten rows. Each
        // array is indexed 0 LanguageID, 1 TopicID, 2 SubtopicID, 3 summed Progress, 4 DataTime, 5
        // GameType. In toInsert, slots 1 and 2 hold the new TopicID and SubtopicID instead.
        ArrayList<String[]> progress = new ArrayList<>();
        ArrayList<String[]> toDelete = new ArrayList<>();
        ArrayList<String[]> toInsert = new ArrayList<>();


        // Reads through the per-user singleton rather than this object, so the rows come from
        // whichever database getInstance returns. Progress is summed across each group, while
        // TopicID, DataTime and GameType are whichever values SQLite takes from a row of the
        // group.
        ProgressDatabaseHelper db = UserDataDatabase.getInstance(contextRef.get());
        Cursor cursor = db.query("Select LanguageID, TopicID, SubtopicID, Sum(Progress), DataTime, GameType from progressAbc group by LanguageID, SubtopicID");
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String[] list = new String[6];
                    list[0] = cursor.getString(0);
                    list[1] = cursor.getString(1);
                    list[2] = cursor.getString(2);//subtopicId
                    list[3] = cursor.getString(3);//sum
                    list[4] = cursor.getString(4);//dataTime
                    list[5] = cursor.getString(5);//gameType
                    progress.add(list);
                    // Crashlytics keeps one value per custom key, so each call overwrites the
                    // previous one and a crash report shows the last step reached.
                    FirebaseCrashlytics.getInstance().setCustomKey("fdhundfsfskjgr", list[0] + " " + list[1] + " " + list[2] + " " + list[3] + " " + list[4] + " " + list[5]);

                    cursor.moveToNext();
                }
            }

            cursor.close();
        }

        if (!progress.isEmpty()) {
            ProgressDatabaseHelper db2 = DatabaseManager.getInstance(contextRef.get());
            Cursor cursor2;
            String letter;
            // For each group, find the TypeID 11 Media entries under its subtopic and take each
            // one's InfoS1 as a letter. Then look for a TypeID 9 entry with the same letter inside
            // a TypeID 5 branch with InfoN1 = 1. The first such entry supplies the new TopicID
            // (its ParentMediaID) and the new SubtopicID (its MediaID).
            for (String[] list: progress) {
                cursor2 = db2.query("Select InfoS1 from Media where ParentMediaID = " + list[2]
                        + " and LanguageID = " + list[0] + " and TypeID = 11");
                FirebaseCrashlytics.getInstance().setCustomKey("fdhundfsfskjgr", "getLetter. lang: " + list[0] + ", subtopic: " + list[2]);

                if (cursor2 != null) {
                    if (cursor2.getCount() > 0) {
                        cursor2.moveToFirst();
                        while (!cursor2.isAfterLast()) {
                            //get letter
                            letter = cursor2.getString(0);
                            FirebaseCrashlytics.getInstance().setCustomKey("fdhundfsfskjgr", "letter: " + letter);

                            // Single quotes in the letter are doubled so it stays one SQL string
                            // literal. This reuses the cursor variable, whose first cursor was
                            // already closed above.
                            cursor = db2.query("Select ParentMediaID, MediaID, InfoS1 from Media where LanguageID = " +
                                    list[0] + " and TypeID = 9 and InfoS1 = '" + String.valueOf(letter).replace("'", "''") + "' and ParentMediaID in " +
                                    "(Select MediaID from Media where ParentMediaID in " +
                                    "(Select MediaID from Media where LanguageID = " + list[0] + " and TypeID = 5 and InfoN1 = 1))");
                            if (cursor != null) {
                                if (cursor.getCount() > 0) {
                                    cursor.moveToFirst();
                                    // A group is added once per matching letter, so toDelete and
                                    // toInsert can hold it more than once. Example: a group with
                                    // LanguageID 3, SubtopicID 40 and sum 2.5, whose letter
                                    // matches ParentMediaID 12 and MediaID 77, gives the insert
                                    // row 3, 12, 77, 2.5 with the group's DataTime and GameType.
                                    toDelete.add(list);

                                    String[] insert = new String[6];
                                    insert[0] = list[0];
                                    insert[1] = cursor.getString(0);
                                    insert[2] = cursor.getString(1);
                                    insert[3] = list[3];
                                    insert[4] = list[4];
                                    insert[5] = list[5];
                                    toInsert.add(insert);

                                    FirebaseCrashlytics.getInstance().setCustomKey("fdhundfsfskjgr", insert[0] + " " + insert[1] + " " + insert[2] + " " + insert[3] + " " + insert[4] + " " + insert[5]);
                                }
                                cursor.close();
                            }

                            cursor2.moveToNext();
                        }
                    }
                    cursor2.close();
                }

            }
        }

        // Old rows are removed only when at least one replacement exists. Deletion matches the
        // group's TopicID, LanguageID and GameType, so it removes every row of that topic and game
        // type, not only the grouped subtopic. Inserted rows get GameID 0 and changed 1.
        if (!toInsert.isEmpty()) {
            if (!toDelete.isEmpty()) {
                for (String[] list: toDelete) {
                    db.execSqlSafely("Delete from progressAbc where TopicID = " + list[1] + " and LanguageID = " + list[0] + " and GameType = " + list[5]);
                }
            }
            for (String[] list: toInsert) {
                db.execSqlSafely("insert into progressAbc (LanguageID, TopicID, SubtopicID, GameID, GameType, Progress, DataTime, changed) " +
                        "values (" + list[0] + ", " + list[1] + ", " + list[2] + ", 0, " + list[5] + ", " + list[3] + ", " + list[4] + ", 1)");
                FirebaseCrashlytics.getInstance().setCustomKey("fdhundfsfskjgr", "insert: " + list[0] + " " + list[1] + " " + list[2] + " " + list[3] + " " + list[4] + " " + list[5]);
            }

        }

        // The migrated flag is stored for version when progressAbc had nothing to fix or when at
        // least one row was rewritten. If rows existed but no letter matched, the flag stays
        // unset.
        if (progress.isEmpty()) {
            AppPreferences.setAlphabetMigrated(contextRef.get(), version);
        } else {
            if (!progress.isEmpty() && !toInsert.isEmpty()) {
                AppPreferences.setAlphabetMigrated(contextRef.get(), version);
            }
        }
    }

    /**
     * Moves alphabet progress into progressAbc and rebuilds earnings and userSettings with new
     * column sets. Statements run in order without a try, so an exception from any one stops the
     * rest.
     */
    public final void migrateProgressAlphabet(SQLiteDatabase db) {
        // Every word and phrase progress row is flagged changed and its timestamp zeroed.
        db.execSQL("Update progressWords Set changed = 1 ");
        db.execSQL("Update progressPhrases Set changed = 1 ");
        db.execSQL("Update progressWords Set timestamp = 0 ");
        db.execSQL("Update progressPhrases Set timestamp = 0 ");
        db.execSQL("CREATE TABLE IF NOT EXISTS progressAbc (id INTEGER primary key autoincrement, languageID integer, TopicID integer, SubtopicID integer, GameID integer, GameType integer, Progress decimal, DataTime integer, changed integer default(0));");
        // Copied rows get changed = 1 before progressAlphabet is dropped.
        db.execSQL("Insert into progressAbc (languageID, TopicID, SubtopicID, GameID, GameType, Progress, DataTime, changed) Select languageID, TopicID, SubtopicID, GameID, GameType, Progress, DataTime, 1 FROM progressAlphabet");
        db.execSQL("Drop Table progressAlphabet");

        // The flower total must be read here, because the rebuilt earnings table below has no
        // flowers column.
        String query = "Select SUM(flowers) from earnings";
        Cursor cursor = db.rawQuery(query, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                int flowers = cursor.getInt(0);
                AppPreferences.setFlowers(contextRef.get(), flowers);
            }
            cursor.close();
        }

        //update earnings table
        db.execSQL("CREATE TEMPORARY TABLE earnings_backup " +
                "( id integer primary key autoincrement, " +
                "courseID integer, " +
                "appID integer, " +
                "bees integer);");
        // The rebuild goes through a temporary copy that keeps ids. languageID values land in
        // courseID, and every row gets appID 2.
        db.execSQL("INSERT INTO earnings_backup SELECT id, languageID, 2, bees FROM earnings;");
        db.execSQL("DROP TABLE earnings;");

        db.execSQL("CREATE TABLE IF NOT EXISTS earnings " +
                "( id integer primary key autoincrement, " +
                "courseID integer, " +
                "appID integer, " +
                "bees integer);");
        db.execSQL("INSERT INTO earnings SELECT id, courseID, appID, bees FROM earnings_backup;");
        db.execSQL("DROP TABLE earnings_backup;");


        //drop rewards from userSettings table
        db.execSQL("CREATE TABLE IF NOT EXISTS hints as " +
                "select id, " +
                "easyHints," +
                " smartHints, " +
                "crownHints from userSettings");

        // The hint columns were saved into a hints table first, because the userSettings rebuild
        // below leaves them out. The table name is either the local userSettings or the one
        // qualified with the languages_user_data schema, and the backup uses the same name plus
        // _backup.
        String tableName;
        if (AppUtils.usesLocalUserSettings(contextRef.get())) {
            tableName = "userSettings";
        } else {
            tableName = "languages_user_data.userSettings";
        }

        db.execSQL("CREATE TEMPORARY TABLE " + tableName + "_backup " +
                "( id integer primary key autoincrement, " +
                "sound integer, " +
                "speechRate float, " +
                "goal integer, " +
                "child integer, " +
                "imageQuality integer, " +
                "learnArticles integer, " +
                "keyboard integer, " +
                "userFbLike integer);");
        db.execSQL("INSERT INTO " + tableName + "_backup " +
                "SELECT id, sound, speechRate, goal, child, imageQuality, learnArticles, keyboard, " +
                "userFbLike " +
                "FROM " + tableName + ";");
        db.execSQL("DROP TABLE " + tableName + ";");

        // The rebuilt table adds justToSpeak and transliteration, filled with 0 for every copied
        // row, and keeps id so each row keeps its identity.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " " +
                "( id integer primary key autoincrement, " +
                "sound integer, " +
                "speechRate float, " +
                "goal integer, " +
                "child integer, " +
                "imageQuality integer, " +
                "learnArticles integer, " +
                "justToSpeak integer, " +
                "transliteration integer, " +
                "keyboard integer, " +
                "userFbLike integer);");
        db.execSQL("INSERT INTO " + tableName + " " +
                "SELECT id, sound, speechRate, goal, child, imageQuality, learnArticles, " +
                " 0, " + " 0, keyboard, " +
                "userFbLike " +
                "FROM " + tableName + "_backup;");
        db.execSQL("DROP TABLE " + tableName + "_backup;");
    }


    /**
     * Discards all stored settings: the columns come back with their defaults, but no rows are
     * inserted.
     */
    public final void resetUserSettings(SQLiteDatabase db) {
        recreateUserSettings(db);
    }


    public final void recreateUserSettings(SQLiteDatabase db) {
        try {
            // Dropping fails when the table is missing; that failure is ignored so the create
            // still runs.
            db.execSQL("DROP TABLE userSettings");
        } catch (SQLException e) {

        }
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS userSettings " +
                    "( id integer primary key autoincrement, " +
                    "sound INTEGER DEFAULT (1), " +
                    "speechRate FLOAT DEFAULT (0.6), " +
                    "goal INTEGER DEFAULT (1), " +
                    "child INTEGER DEFAULT (0), " +
                    "imageQuality INTEGER DEFAULT (1), " +
                    "learnArticles INTEGER DEFAULT (0), " +
                    "justToSpeak INTEGER DEFAULT (0), " +
                    "transliteration INTEGER DEFAULT (0), " +
                    "keyboard INTEGER DEFAULT (0), " +
                    "userFbLike INTEGER DEFAULT (-1));");
        } catch (SQLException e) {

        }
    }

    /**
     * Adds the columns without catching errors, so calling this on tables that already have them
     * throws. question is NOT NULL, which SQLite allows on ADD COLUMN only with a non-null
     * default, which this supplies.
     */
    public final void addLearnedDayColumns(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE Notifications ADD COLUMN language INTEGER DEFAULT (0)");
        db.execSQL("ALTER TABLE Notifications ADD COLUMN question TEXT NOT NULL DEFAULT ''");

        db.execSQL("ALTER TABLE progressWords ADD COLUMN isKnow INTEGER DEFAULT (0)");
        db.execSQL("ALTER TABLE progressWords ADD COLUMN knowEd NUMERIC DEFAULT (0)");
        db.execSQL("ALTER TABLE progressWords ADD COLUMN learnedDay NUMERIC DEFAULT (0)");

        db.execSQL("ALTER TABLE progressPhrases ADD COLUMN isKnow INTEGER DEFAULT (0)");
        db.execSQL("ALTER TABLE progressPhrases ADD COLUMN knowEd NUMERIC DEFAULT (0)");
        db.execSQL("ALTER TABLE progressPhrases ADD COLUMN learnedDay NUMERIC DEFAULT (0)");

        // Backfills learnedDay from activityCorrectAnswerDate only for rows with a nonzero
        // activityState and a positive activityCycle; the rest keep 0.
        db.execSQL("Update progressWords set learnedDay = activityCorrectAnswerDate where activityState != 0 and activityCycle > 0");
        db.execSQL("Update progressPhrases set learnedDay = activityCorrectAnswerDate where activityState != 0 and activityCycle > 0");
    }

    /**
     * Stores oldVersion in preferences before any step runs. Old versions up to 6 take at most one
     * branch of the else-if chain, and every version then passes through the cumulative checks
     * below. Example: oldVersion 4 runs addLearnedDayColumns, addUserDataPrivacy and
     * createInAppDuration, then every block from createLevelProgress to markProgressAbcChanged.
     * oldVersion 8 skips the chain and starts at createLevelProgress, and oldVersion 17 runs only
     * markProgressAbcChanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        AppPreferences.setLastDbVersion(contextRef.get(), oldVersion);
        // Version 1 rebuilds tables through migrateProgressAlphabet instead of resetting
        // userSettings, so its settings row is kept.
        if (oldVersion == 1) {
            migrateProgressAlphabet(db);
            addLearnedDayColumns(db);
            addUserDataPrivacy(db);
            createInAppDuration(db);
        } else if (oldVersion < 4) {
            resetUserSettings(db);
            addLearnedDayColumns(db);
            addUserDataPrivacy(db);
            createInAppDuration(db);
        } else if (oldVersion == 4) {
            addLearnedDayColumns(db);
            addUserDataPrivacy(db);
            createInAppDuration(db);
        } else if (oldVersion == 5 || oldVersion == 6) {
            addUserDataPrivacy(db);
        }

        if (oldVersion <= 9) {
            createLevelProgress(db);
            createOldPhrases(db);
        }

        if (oldVersion <= 10) {
            createDashboardProgress(db);
        }

        if (oldVersion <= 11) {
            addStressMarks(db);
        }

        // Runs after addStressMarks and addUserDataPrivacy, because its select names stressMarks
        // and userDataPrivacy and copies nothing without them.
        if (oldVersion <= 12) {
            migrateUserSettings(db);
        }

        // Uses only preferences, not db.
        if (oldVersion <= 13) {
            saveKeyboardPref();
        }

        if (oldVersion <= 15) {
            convertInAppDays(db);
        }

        if (oldVersion <= 16) {
            clearInAppDurationSync(db);
        }

        if (oldVersion <= 17) {
            markProgressAbcChanged(db);
        }
    }


    /**
     * Runs only when the current user database named in preferences is not languages_user_data.db;
     * it checks preferences, not which file this helper opened. It zeroes the stored timestamp
     * under gd and deletes inAppDuration rows with sync = 1. Failures are ignored.
     */
    public final void clearInAppDurationSync(SQLiteDatabase db) {
        try {
            String userDb = AppPreferences.getCurrentUserDb(contextRef.get());
            if (!userDb.equalsIgnoreCase("languages_user_data.db")) {

                AppPreferences.setCnlTimestamp(contextRef.get(), "gd", 0L);

                String query = "Delete from inAppDuration where sync = 1";
                db.execSQL(query);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Collects every day value and closes the cursor first, then rewrites each value to
     * AppUtils.getDayStart of it. Each UPDATE matches by the old value, so all rows sharing a
     * value move together, and a repeated value only adds a redundant update. It is skipped for
     * the shared database, named in preferences as above.
     */
    public final void convertInAppDays(SQLiteDatabase db) {
        try {
            String userDb = AppPreferences.getCurrentUserDb(contextRef.get());
            if (!userDb.equalsIgnoreCase("languages_user_data.db")) {
                Cursor cursor;
                ArrayList<Long> times = new ArrayList<>();

                cursor = db.rawQuery("Select day from inAppDuration", null);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            long time = cursor.getLong(0);
                            times.add(time);
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }

                if (!times.isEmpty()) {
                    for (long time: times) {
                        long day = AppUtils.getDayStart(time);
                        db.execSQL("UPDATE inAppDuration SET day = " + day + " WHERE day = " + time);
                    }
                }
            }
        } catch (Exception ex) {
            StringBuilder KeyString = new StringBuilder();
            KeyString.append("End ").append(ex.getMessage());
        }
    }


    /**
     * The SQLException raised when the column already exists is ignored, so this can be called on
     * a table that already has it.
     */
    public final void addUserDataPrivacy(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE userSettings ADD COLUMN userDataPrivacy INTEGER DEFAULT (0)");
        } catch (SQLException e) {

        }
    }


    /**
     * Flags progressAbc rows with Progress of at least 1 by setting changed to 2, skipped for the
     * shared languages database as named in preferences.
     */
    public final void markProgressAbcChanged(SQLiteDatabase db) {
        try {
            String userDb = AppPreferences.getCurrentUserDb(contextRef.get());
            if (!userDb.equalsIgnoreCase("languages_user_data.db")) {
                db.execSQL("update progressAbc set changed = 2 where Progress >= 1");
            }
        } catch (Exception e) {

        }
    }
    
    /**
     * As in addUserDataPrivacy, an existing column only raises an ignored SQLException.
     */
    public final void addStressMarks(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE userSettings ADD COLUMN stressMarks INTEGER DEFAULT (0)");
        } catch (SQLException e) {

        }
    }


}
