/*
 * Holds one review-stage group: its id, title, word texts as strings and whether its row is open.
 * The fields are public, and the getters only read them.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Words grouped by review stage (ids 3 to 6), shown as battery charge states.
 */
public class BatteryStateGroup implements Serializable {
    public int id;
    public String title;
    public ArrayList<String> items;
    /**
     * Set once by the constructor; there is no setter, so later changes go through the public
     * field.
     */
    public boolean expanded;

    public BatteryStateGroup(int id, String title, ArrayList<String> items, boolean expanded) {
        this.id = id;
        this.title = title;
        this.items = items;
        this.expanded = expanded;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public ArrayList<String> getItems() {
        return items;
    }

    public boolean isExpanded() {
        return expanded;
    }
}
