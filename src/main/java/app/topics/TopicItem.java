/*
 * Carries a review-tab topic's id, name and icon, its rows of subtopics, and whether the topic is
 * expanded.
 */
package app.topics;

import java.util.ArrayList;

/**
 * A topic of the review tab with its subtopics grouped into rows.
 */
public class TopicItem {
    public int id, iconRes;
    public String name;
    /**
     * This is the only field with a setter; the others stay as the constructor left them unless
     * their public fields are assigned.
     */
    public boolean expanded;
    public ArrayList<SubtopicRow> subtopics;

    public TopicItem(int id, String name, int iconRes, boolean expanded, ArrayList<SubtopicRow> subtopics) {
        this.id = id;
        this.name = name;
        this.iconRes = iconRes;
        this.expanded = expanded;
        // The list is stored by reference, so later changes to the caller's list show here.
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

    public ArrayList<SubtopicRow> getSubtopics() {
        return subtopics;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
