/*
 * Describes one menu row. The constructors chain through this(...), so each sets id and type
 * first. Title, description, icon and checked are then added step by step. Any field an overload
 * does not take keeps its default.
 */
package app.model;

/**
 * One row of a settings/more menu: id, row type (1 plain, 2 switch, 4 action, 6 other), title,
 * description, icon and switch state. Fields not given stay null, 0 or false.
 */
public class MenuItem2 {
    public int id, type, iconRes;
    public String title, description;
    public boolean checked;

    /**
     * Bare row: title and description null, icon 0, unchecked.
     */
    public MenuItem2(int id, int type) {
        this.id = id;
        this.type = type;
    }

    public MenuItem2(int id, int type, String title, int iconRes) {
        this(id, type);
        this.title = title;
        this.iconRes = iconRes;
    }

    public MenuItem2(int id, int type, String title, String description) {
        this(id, type);
        this.title = title;
        this.description = description;
    }

    public MenuItem2(int id, int type, String title, String description, int iconRes) {
        this(id, type, title, description);
        this.iconRes = iconRes;
    }

    /**
     * The language menu uses this overload with type 2 and icon 0; checked marks the stored
     * language.
     */
    public MenuItem2(int id, int type, String title, int iconRes, boolean checked) {
        this(id, type, title, iconRes);
        this.checked = checked;
    }

    public MenuItem2(int id, int type, String title, String description, int iconRes, boolean checked) {
        this(id, type, title, description, iconRes);
        this.checked = checked;
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getIconRes() {
        return iconRes;
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * Changes only the in-memory flag of this row.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
