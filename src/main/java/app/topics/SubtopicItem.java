/*
 * Holds the id, display name and icon resource of a subtopic tile; it is set once in the
 * constructor and read through getters.
 */
package app.topics;

/**
 * One subtopic tile of the review tab.
 */
public class SubtopicItem {
    public int id, iconRes;
    public String name;

    public SubtopicItem(int id, String name, int iconRes) {
        this.id = id;
        this.name = name;
        this.iconRes = iconRes;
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
}
