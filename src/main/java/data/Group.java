/*
 * Serializable group that refers to items by integer id rather than holding Item objects. The id
 * list is stored as given.
 */
package data;

import java.io.Serializable;
import java.util.ArrayList;

public class Group implements Serializable {
    public ArrayList<Integer> itemIds;
    public int id;

    public int getId() {
        return id;
    }
    public ArrayList<Integer> getItemIds() {
        return itemIds;
    }

    public Group(int id, ArrayList<Integer> itemIds) {
        this.id = id;
        this.itemIds = itemIds;
    }
}
