package app.topics;

import java.util.ArrayList;

/**
 * One row of subtopic tiles. The list is kept by reference.
 */
public class SubtopicRow {
    public ArrayList<SubtopicItem> items;

    public SubtopicRow(ArrayList<SubtopicItem> items) {
        this.items = items;
    }

    public ArrayList<SubtopicItem> getItems() {
        return items;
    }
}
