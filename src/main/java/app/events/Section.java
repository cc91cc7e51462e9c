package app.events;

import java.io.Serializable;

/**
 * One subtopic tile of a dashboard row (also read as a game row). Id -146 is the "more" tile.
 * locked stays false with the eight-argument constructor. Its bounds carry the progress
 * values: y and paddingTop are read as the learned and reviewed parts.
 */
public class Section implements Serializable {
    public int id;
    public String title, subtitle;
    public int iconRes, color, color2, progressColor;
    public Bounds bounds;
    public boolean locked;

    public Section(int id, String title, String subtitle, int iconRes, int color, int color2, int progressColor, Bounds bounds) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.iconRes = iconRes;
        this.color = color;
        this.color2 = color2;
        this.progressColor = progressColor;
        this.bounds = bounds;
    }

    public Section(int id, String title, String subtitle, int iconRes, int color, int color2, int progressColor, Bounds bounds, boolean locked) {
        this(id, title, subtitle, iconRes, color, color2, progressColor, bounds);
        this.locked = locked;
    }

    public int getId() {
        return id;
    }

    public int getSubtopicId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The title, passed on as the subtopic title when the tile is opened.
     */
    public String getTransition() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public Bounds getBounds() {
        return bounds;
    }

    public boolean isLocked() {
        return locked;
    }
}
