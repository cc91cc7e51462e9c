package app.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The items loaded for a review screen; also passed through a Bundle.
 */
public class ReviewResult implements Serializable {
    public ArrayList<FilterItem> items;

    public ReviewResult(ArrayList<FilterItem> items) {
        this.items = items;
    }

    public ArrayList<FilterItem> getItems() {
        return items;
    }
}
