/*
 * Keeps purchase records in Subscriptions.db, in one table per user whose name comes from
 * AppUtils.getUserDatabaseName. getInstance builds the shared instance once, and reinitialize
 * rebuilds it with a freshly read name. The constructor opens a writable connection and creates
 * the user's table when sqlite_master lacks it. The wrappers run only while the connection is
 * open, swallow errors and return null or 0.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import app.util.AppUtils;

public class SubscriptionDatabase extends SQLiteOpenHelper {

    public static SubscriptionDatabase instance;
    /**
     * The current user's table name. It must be set before construction, because the constructor,
     * onCreate and onUpgrade all read it.
     */
    public static String userDatabaseName = "b_languages_user_data";

    public SQLiteDatabase database;

    public static SubscriptionDatabase getInstance(Context context) {

        if (instance == null) {

            userDatabaseName = AppUtils.getUserDatabaseName(context.getApplicationContext());

            instance = new SubscriptionDatabase(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * Rereads the user name and replaces the shared instance, so a different user's table is
     * created when it is missing.
     */
    public static SubscriptionDatabase reinitialize(Context context) {

        userDatabaseName = AppUtils.getUserDatabaseName(context.getApplicationContext());

        instance = new SubscriptionDatabase(context.getApplicationContext());

        return instance;
    }

    public SubscriptionDatabase(Context context) {

        // Version 2: onUpgrade from version 1 adds the per-user tables.
        super(context.getApplicationContext(), "Subscriptions.db", null, 2);

        // getWritableDatabase may run onCreate or onUpgrade before the check below.
        database = getWritableDatabase();

        // The table name is concatenated into the SQL. A result with no rows means the table is
        // missing and is created next.
        String query = "SELECT name FROM sqlite_master WHERE type='table' AND name='" + userDatabaseName + "'";

        Cursor cursor = database.rawQuery(query, null);

        if(cursor != null) {

            if(cursor.getCount() <= 0){
                createUserTable(database, userDatabaseName);
            }

            cursor.close();
        }
    }

    /**
     * Does nothing on a null or closed connection, and swallows errors. dbName is inserted
     * unquoted, so it must be a valid SQL identifier.
     */
    public final void createUserTable(SQLiteDatabase database, String dbName) {

        if (database == null || !database.isOpen()) {
            return;
        }

        try {

            database.execSQL("CREATE TABLE IF NOT EXISTS " +
                    dbName +
                    " (LanguageID integer NOT NULL, " +
                    "id TEXT NOT NULL, " +
                    "type integer NOT NULL, " +
                    "period integer DEFAULT (0), " +
                    "skuDetails TEXT NOT NULL, " +
                    "purchaseToken TEXT DEFAULT (NULL), " +
                    "renew NUMERIC DEFAULT (0), " +
                    "autoResume NUMERIC DEFAULT (0), " +
                    "state  NUMERIC DEFAULT (0), " +
                    "uploaded NUMERIC DEFAULT (0));");
        } catch (Exception ex) {

        }
    }

    /**
     * Unlike ProgressDatabaseHelper, there is no reopen here, so after close every wrapper does
     * nothing and returns null or 0.
     */
    public final boolean isDatabaseOpen(){

        return (database != null && database.isOpen());
    }

    public void deleteRows(String table, String where, String[] args) {
        if(isDatabaseOpen()){
            try {
                database.delete(table, where, args);
            }catch (Exception e){
            }
        }
    }

    @Override
    public synchronized void close() {

        if(database != null){
            database.close();
            database = null;
        }
    }

    /**
     * Only SQLiteException is caught; other runtime exceptions reach the caller.
     */
    public Cursor query(String query) {

        if(isDatabaseOpen()) {
            try {
                return database.rawQuery(query, null);
            }catch (SQLiteException e){

            }
        }
        return null;
    }

    /**
     * Like query, with the values bound to the statement's ? placeholders.
     */
    public Cursor query(String query, String[] args) {

        if(isDatabaseOpen()) {
            try {
                return database.rawQuery(query, args);
            }catch (SQLiteException e){

            }
        }
        return null;
    }

    public void insertRow(String table, String optional, ContentValues values) {

        if(isDatabaseOpen()) {
            try {
                database.insert(table, optional, values);
            } catch (Exception e) {
            }
        }
    }

    public int updateRows(String table, ContentValues values, String where, String[] args) {
        if(isDatabaseOpen()) {
            try {
                return database.update(table, values, where, args);
            } catch (Exception e) {
            }
        }

        return 0;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

        // The base table is always created. A user name that differs, ignoring case, gets its own
        // table as well, so a user named b_languages_user_data ends up with a single table.
        createUserTable(sqLiteDatabase, "b_languages_user_data");

        if(!userDatabaseName.equalsIgnoreCase("b_languages_user_data")){
            createUserTable(sqLiteDatabase, userDatabaseName);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

        // i is the old version, so only files upgraded from version 1 receive the tables here.
        if(i == 1){
            createUserTable(sqLiteDatabase, "b_languages_user_data");

            if(!userDatabaseName.equalsIgnoreCase("b_languages_user_data")){
                createUserTable(sqLiteDatabase, userDatabaseName);
            }
        }
    }
}
