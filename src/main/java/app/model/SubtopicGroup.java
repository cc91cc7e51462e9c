/*
 * Holds a subtopic's id, name, icon and item ids as strings; TopicGroup collects these in its
 * subtopics list.
 */
package app.model;

import java.util.ArrayList;

/**
 * A subtopic with the ids of its words or phrases, as strings.
 */
public class SubtopicGroup {
    public int id, iconRes;
    public String name;
    /**
     * Held by reference as passed in; the ids stay strings and are not parsed here.
     */
    public ArrayList<String> items;

    public SubtopicGroup(int id, String name, int iconRes, ArrayList<String> items) {
        this.id = id;
        this.name = name;
        this.iconRes = iconRes;
        this.items = items;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getIconRes() {
        return iconRes;
    }

    public ArrayList<String> getItems() {
        return items;
    }
}
