package favoritemodel;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;

import app.sync2.FavoriteRepository;

/**
 * A favourite list, group or entry, passed between the favourite screens in a Bundle. table names
 * the list; kind 1 is a group, 2 an unlocked and 3 a locked page. Lists stay null until set.
 */
public class FavoriteItem implements Serializable {
    public int id, type, kind, groupId;
    public String table, title, key, searchText;
    public boolean pinned;
    public ArrayList<FavoriteItem> items, children, topics;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getKind() {
        return kind;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public int getGroupId() {
        return groupId;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getKey() {
        return key;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public boolean isPinned() {
        return pinned;
    }

    public ArrayList<FavoriteItem> getItems() {
        return items;
    }

    public void setItems(ArrayList<FavoriteItem> items) {
        this.items = items;
    }

    /**
     * Appends to the item list, creating it on first use.
     */
    public void addItems(ArrayList<FavoriteItem> more) {
        if (items == null) {
            items = new ArrayList<>();
        }
        items.addAll(more);
    }

    public ArrayList<FavoriteItem> getChildren() {
        return children;
    }

    public ArrayList<FavoriteItem> getTopics() {
        return topics;
    }

    /**
     * The words of this list as [app type, id, answer flag], read from the favourites store; a
     * word or phrase is its own entry.
     */
    public ArrayList<int[]> getEntries(Context context) {
        if (type == 2 || type == 3) {
            ArrayList<int[]> entries = new ArrayList<>();
            entries.add(new int[]{type, id, 0});
            return entries;
        }
        return new FavoriteRepository(context).getEntries(table, id);
    }
}
