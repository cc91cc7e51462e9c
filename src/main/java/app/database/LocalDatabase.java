/*
 * Wraps Favorites.db in one process-wide helper whose writable connection is opened in the
 * constructor and kept in database. Each query or change method first checks that this connection
 * is open, then catches any exception and returns a neutral value (null, -1, 0 or false), so
 * callers must check results rather than expect errors. createTable, tableExists and clearTable
 * manage the per-favorite item tables by name. After close, every method returns those neutral
 * values.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Favorites.db: the "favorites" list (one row per favorite, keyed by fid, with the name of its
 * table) and one item table per favorite, named by the caller. Failures are swallowed like in the other helpers.
 */
public class LocalDatabase extends SQLiteOpenHelper {

    public static LocalDatabase instance;

    public SQLiteDatabase database;

    public static synchronized LocalDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new LocalDatabase(context.getApplicationContext());
        }
        return instance;
    }

    public LocalDatabase(Context context) {
        super(context.getApplicationContext(), "Favorites.db", null, 1);
        // Opening the database here runs onCreate on first use, so the favorites table exists
        // before any other method runs. The open happens on whichever thread first calls
        // getInstance.
        database = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS favorites (id integer primary key autoincrement, fid TEXT NOT NULL, title TEXT NOT NULL, courseID integer DEFAULT (0), type integer DEFAULT (0), orderID integer DEFAULT (0), sync integer DEFAULT (0), tableName TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public boolean isDatabaseOpen() {
        return (database != null && database.isOpen());
    }

    /**
     * A favorite's item table: groups (typeID 1) and words/phrases (typeID 2/3) under a parent
     * group, with the answer state that sync uploads. tableName must be a plain identifier.
     */
    public void createTable(String tableName) {
        if (isDatabaseOpen()) {
            try {
                // Identifiers cannot be bound parameters, so the name is joined into the SQL. IF
                // NOT EXISTS makes a repeated call do nothing.
                database.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (id integer primary key autoincrement, courseID integer DEFAULT (0), parentID integer DEFAULT (0), itemID integer DEFAULT (0), typeID integer DEFAULT (0), title TEXT, orderID integer DEFAULT (0), gameID integer DEFAULT (0), answered integer DEFAULT (0), lastAnswer integer DEFAULT (0), cycle integer DEFAULT (0), timestamp integer DEFAULT (0), sync integer DEFAULT (0));");
            } catch (Exception e) {
            }
        }
    }

    public boolean tableExists(String tableName) {
        boolean exists = false;
        if (isDatabaseOpen()) {
            try {
                // The name is bound as an argument. Any failure leaves exists false, so an error
                // reads the same as a missing table.
                Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name = ?", new String[]{tableName});
                exists = cursor.getCount() > 0;
                cursor.close();
            } catch (Exception e) {
            }
        }
        return exists;
    }

    /**
     * Drops the table; tableName must be a plain identifier.
     */
    public void clearTable(String tableName) {
        if (isDatabaseOpen()) {
            try {
                // IF EXISTS lets dropping a table that is not there succeed quietly.
                database.execSQL("DROP TABLE IF EXISTS " + tableName);
            } catch (Exception e) {
            }
        }
    }

    public Cursor rawQuery(String query) {
        if (isDatabaseOpen()) {
            try {
                // The caller owns the returned cursor and must close it. Null means the database
                // is closed or the query failed.
                return database.rawQuery(query, null);
            } catch (Exception e) {
            }
        }
        return null;
    }

    public Cursor rawQuery(String query, String[] args) {
        if (isDatabaseOpen()) {
            try {
                return database.rawQuery(query, args);
            } catch (Exception e) {
            }
        }
        return null;
    }

    public long insert(String table, ContentValues values) {
        if (isDatabaseOpen()) {
            try {
                // Returns the new row id, or -1 when the insert fails. The catch also turns thrown
                // errors into -1.
                return database.insert(table, null, values);
            } catch (Exception e) {
            }
        }
        return -1;
    }

    public int update(String table, ContentValues values, String where, String[] args) {
        if (isDatabaseOpen()) {
            try {
                // Returns the number of rows changed, so 0 covers both no match and failure.
                return database.update(table, values, where, args);
            } catch (Exception e) {
            }
        }
        return 0;
    }

    public int delete(String table, String where, String[] args) {
        if (isDatabaseOpen()) {
            try {
                // A null where deletes every row. The return value counts the deleted rows.
                return database.delete(table, where, args);
            } catch (Exception e) {
            }
        }
        return 0;
    }

    @Override
    public synchronized void close() {
        // Setting the field to null makes isDatabaseOpen false from then on, and a second close
        // does nothing.
        if (database != null) {
            database.close();
            database = null;
        }
    }
}
