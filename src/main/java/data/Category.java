/*
 * Serializable pairing of a category id with its list of items, stored by reference.
 */
package data;

import java.io.Serializable;
import java.util.ArrayList;

public class Category implements Serializable {
    public int id;
    public ArrayList<Item> items;

    public int getId() {
        return id;
    }

    public ArrayList<Item> getItems() {
        return items;
    }

    public Category(int id, ArrayList<Item> items) {
        this.id = id;
        this.items = items;
    }
}
