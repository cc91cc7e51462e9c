/*
 * Holds one topic's id, name and icon with its subtopic list, forming the upper level of a
 * two-level tree.
 */
package app.model;

import java.util.ArrayList;

/**
 * A topic with its subtopics, as read for the review filters.
 */
public class TopicGroup {
    public int id, iconRes;
    public String name;
    /**
     * Held by reference as passed in; each entry carries its own id list of words or phrases.
     */
    public ArrayList<SubtopicGroup> subtopics;

    public TopicGroup(int id, String name, int iconRes, ArrayList<SubtopicGroup> subtopics) {
        this.id = id;
        this.name = name;
        this.iconRes = iconRes;
        this.subtopics = subtopics;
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

    public ArrayList<SubtopicGroup> getSubtopics() {
        return subtopics;
    }
}
