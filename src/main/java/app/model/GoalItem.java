/*
 * Holds one daily goal choice for display; after construction, only selected can change.
 */
package app.model;

/**
 * One daily goal choice: id 1 to 4, icon, title and description.
 */
public class GoalItem {
    public int id, iconRes;
    public String title, description;
    public boolean selected;

    public GoalItem(int id, int iconRes, String title, String description, boolean selected) {
        this.id = id;
        this.iconRes = iconRes;
        this.title = title;
        this.description = description;
        this.selected = selected;
    }

    public int getId() {
        return id;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Changes only this item; any other goal items keep their own flags.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
