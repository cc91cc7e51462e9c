/*
 * Serializable choice entry holding a rank, a title, a description and an icon name, all set by
 * the constructor. Getters return the stored values unchanged. Nothing validates them, so any text
 * field may be null if passed as null.
 */
package app.progress2;

import java.io.Serializable;

public class Option implements Serializable {

    public int rank;
    public String title;
    public String description;
    public String iconName;

    public Option(int rank, String title, String description, String iconName, boolean shrink) {
        this.rank = rank;
        this.title = title;
        this.description = description;
        this.iconName = iconName;
    }

    public String getIconName() {
        return iconName;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getRank() {
        return rank;
    }
}
