/*
 * Pairs a chapter id with its list of items. Unlike Category, it does not implement Serializable.
 */
package data;

import java.util.ArrayList;

public class Chapter {
    public int id;
    public ArrayList<Item> items;

    public int getId() {
        return id;
    }

    public ArrayList<Item> getItems() {
        return items;
    }

    public Chapter(int id, ArrayList<Item> items) {
        this.id = id;
        this.items = items;
    }
}
