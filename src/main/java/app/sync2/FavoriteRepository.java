package app.sync2;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import java.util.ArrayList;

import app.database.LocalDatabase;
import app.util.AppPreferences;
import app.util.AppUtils;
import favoritemodel.FavoriteItem;
import favorites.ProgressRecord;

/**
 * The user's favorites in Favorites.db: the "favorites" list (fid, title, course, type, order,
 * sync flag and the name of the favorite's own table) and, per favorite, a table of its groups
 * (typeID 1) and words or phrases (typeID 2 or 3) under a parent group, with their answer state.
 */
public class FavoriteRepository {

    public final Context context;
    public final LocalDatabase database;

    public FavoriteRepository(Context context) {
        this.context = context.getApplicationContext();
        this.database = LocalDatabase.getInstance(this.context);
    }

    public boolean isOnline() {
        return AppUtils.isOnline(context);
    }

    /**
     * Adding favorites needs a signed-in user.
     */
    public boolean isAllowed(Object owner, int count) {
        return AppUtils.isSignedIn(context);
    }

    /**
     * Adds or updates the favorite and creates its table.
     */
    public void saveFavorite(String title, int courseId, int type, int order) {
        String fid = AppUtils.getFavoriteFid(title);
        String table = AppUtils.getFavoriteTableName(context, title);
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("courseID", courseId);
        values.put("type", type);
        values.put("orderID", order);
        values.put("tableName", table);
        if (database.update("favorites", values, "fid = ?", new String[]{fid}) == 0) {
            values.put("fid", fid);
            database.insert("favorites", values);
        }
        database.createTable(table);
    }

    public final void saveRow(String table, int courseId, int parentId, int itemId, int typeId, ContentValues values) {
        String[] args = {String.valueOf(courseId), String.valueOf(parentId), String.valueOf(itemId), String.valueOf(typeId)};
        if (database.update(table, values, "courseID = ? and parentID = ? and itemID = ? and typeID = ?", args) == 0) {
            values.put("courseID", courseId);
            values.put("parentID", parentId);
            values.put("itemID", itemId);
            values.put("typeID", typeId);
            database.insert(table, values);
        }
    }

    public void saveGroup(String table, int courseId, int parentId, int itemId, String title, int order, int sync) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("orderID", order);
        values.put("sync", sync);
        saveRow(table, courseId, parentId, itemId, 1, values);
    }

    public void saveItem(String table, int courseId, int parentId, int itemId, int type, int gameId, int answered, int lastAnswer, long timestamp, int sync) {
        ContentValues values = new ContentValues();
        values.put("gameID", gameId);
        values.put("answered", answered);
        values.put("lastAnswer", lastAnswer);
        values.put("timestamp", timestamp);
        values.put("sync", sync);
        saveRow(table, courseId, parentId, itemId, type, values);
    }

    public void setSyncFlag(int sync) {
        ContentValues values = new ContentValues();
        values.put("sync", sync);
        database.update("favorites", values, null, null);
    }

    /**
     * The order a new favorite of the course gets: the number it already has. uid names the
     * current user, whose favorites Favorites.db holds.
     */
    public int getProgressStatus(String uid, int courseId) {
        int count = 0;
        Cursor cursor = database.rawQuery("Select count() from favorites where courseID = ?", new String[]{String.valueOf(courseId)});
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        return count;
    }

    /**
     * True when the favorite's table is here and holds rows of the course.
     */
    public boolean activateCourse(String uid, int courseId, String table) {
        if (!database.tableExists(table)) {
            return false;
        }
        boolean found = false;
        Cursor cursor = database.rawQuery("Select id from " + table + " where courseID = ? limit 1", new String[]{String.valueOf(courseId)});
        if (cursor != null) {
            found = cursor.getCount() > 0;
            cursor.close();
        }
        return found;
    }

    /**
     * The favorite whose table this is: id, title, order, course, sync flag and type; null when
     * there is none.
     */
    public ProgressRecord findProgressRecord(int courseId, String table) {
        ProgressRecord record = null;
        Cursor cursor = database.rawQuery("Select id, title, orderID, courseID, sync, type from favorites where courseID = ? and tableName = ?",
                new String[]{String.valueOf(courseId), table});
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                record = new ProgressRecord(cursor.getInt(0), cursor.getString(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4), cursor.getInt(5));
            }
            cursor.close();
        }
        return record;
    }

    /**
     * The rows of the favorite's table in the course: item id, title, order, parent group, answered
     * and type.
     */
    public ArrayList<ProgressRecord> getProgressRecords(Context context, String title, int courseId) {
        ArrayList<ProgressRecord> records = new ArrayList<>();
        String table = AppUtils.getFavoriteTableName(context, title);
        if (!database.tableExists(table)) {
            return records;
        }
        Cursor cursor = database.rawQuery("Select itemID, title, orderID, parentID, answered, typeID from " + table + " where courseID = ?", new String[]{String.valueOf(courseId)});
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    records.add(new ProgressRecord(cursor.getInt(0), cursor.getString(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4), cursor.getInt(5)));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return records;
    }

    public final ArrayList<String> getTables() {
        ArrayList<String> tables = new ArrayList<>();
        Cursor cursor = database.rawQuery("Select tableName from favorites where courseID = ?", new String[]{String.valueOf(AppUtils.getCurrentCourseId(context))});
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    if (cursor.getString(0) != null && database.tableExists(cursor.getString(0))) {
                        tables.add(cursor.getString(0));
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return tables;
    }

    /**
     * Ids of the words (app 2) or phrases (3) in any favorite of the current course; a game id
     * such as 201 gives its app.
     */
    public ArrayList<Integer> getFavouriteIds(int appId) {
        int type = appId >= 100 ? appId / 100 : appId;
        ArrayList<Integer> ids = new ArrayList<>();
        for (String table : getTables()) {
            Cursor cursor = database.rawQuery("Select itemID from " + table + " where typeID = ?", new String[]{String.valueOf(type)});
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        if (!ids.contains(cursor.getInt(0))) {
                            ids.add(cursor.getInt(0));
                        }
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        }
        return ids;
    }

    public boolean isFavorite(Context context, int appId, int itemId) {
        return getFavouriteIds(appId).contains(itemId);
    }

    /**
     * Records an answer for the item in every favorite holding it; the row then waits for upload.
     * levelIds and levelLimit do not change what is stored.
     */
    public void setFavoriteSyncState(String levelIds, int tableType, int levelLimit, int itemId, boolean correct) {
        for (String table : getTables()) {
            ContentValues values = new ContentValues();
            values.put("lastAnswer", correct ? 1 : 0);
            if (correct) {
                values.put("answered", 1);
            }
            values.put("timestamp", AppUtils.currentTimeMillis());
            values.put("sync", 0);
            database.update(table, values, "itemID = ? and typeID = ?", new String[]{String.valueOf(itemId), String.valueOf(tableType)});
        }
    }

    /**
     * The row id of the group in the favorite's table; 0 when it is not there.
     */
    public int getGroupId(String table, int itemId) {
        int id = 0;
        Cursor cursor = database.rawQuery("Select id from " + table + " where typeID = 1 and itemID = ?", new String[]{String.valueOf(itemId)});
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                id = cursor.getInt(0);
            }
            cursor.close();
        }
        return id;
    }

    /**
     * {type, item id, answered} of the words and phrases directly under the group, in their order.
     */
    public ArrayList<int[]> getEntries(String table, int groupId) {
        ArrayList<int[]> entries = new ArrayList<>();
        if (table == null || !database.tableExists(table)) {
            return entries;
        }
        Cursor cursor = database.rawQuery("Select typeID, itemID, answered from " + table + " where parentID = ? and typeID != 1 order by orderID", new String[]{String.valueOf(groupId)});
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    entries.add(new int[]{cursor.getInt(0), cursor.getInt(1), cursor.getInt(2)});
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return entries;
    }

    /**
     * Switches the image placement kept under the key (see AppUtils.getImagePlacement).
     */
    public void setImagePlacement(String key) {
        SharedPreferences preferences = AppPreferences.getPreferences(context);
        if (preferences != null) {
            preferences.edit().putBoolean(key, !preferences.getBoolean(key, false)).apply();
        }
    }

    /**
     * Items can be added to a favorite whose table is here, by a signed-in user.
     */
    public boolean canAddTo(String table, int groupId) {
        return table != null && database.tableExists(table) && isAllowed(null, 0);
    }

    /**
     * A group can be shared once it holds words or phrases.
     */
    public boolean canShareTo(String table, int groupId) {
        return !getEntries(table, groupId).isEmpty();
    }

    /**
     * The groups of a favorite's table as list items, in their order, each holding its words and
     * phrases as items; key is kept as the items' key.
     */
    public ArrayList<FavoriteItem> queryItems(String table, String key) {
        ArrayList<FavoriteItem> items = new ArrayList<>();
        if (table == null || !database.tableExists(table)) {
            return items;
        }
        Cursor cursor = database.rawQuery("Select itemID, title, parentID from " + table + " where typeID = 1 order by orderID", null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    FavoriteItem item = new FavoriteItem();
                    item.setId(cursor.getInt(0));
                    item.setTitle(cursor.getString(1));
                    item.setType(1);
                    item.setTable(table);
                    item.key = key;
                    item.groupId = cursor.getInt(2);
                    item.setItems(new ArrayList<>());
                    for (int[] entry : getEntries(table, item.getId())) {
                        FavoriteItem word = new FavoriteItem();
                        word.setId(entry[1]);
                        word.setType(entry[0]);
                        word.setTitle(AppUtils.getWordTextById(context, entry[0], entry[1]));
                        word.setTable(table);
                        word.key = key;
                        word.groupId = item.getId();
                        item.getItems().add(word);
                    }
                    items.add(item);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return items;
    }
}
