/*
 * Holds a game's id, title, progress value and icon, ready for display; all fields are public and
 * the getters only read them.
 */
package app.model;

import android.graphics.drawable.Drawable;

/**
 * One game of the game circle with its progress (0 to 100) and icon.
 */
public class CircleItem {
    public int id;
    public String title;
    /**
     * Stored exactly as given; nothing here clamps it to the 0 to 100 range.
     */
    public float progress;
    public Drawable drawable;

    public CircleItem(int id, String title, float progress, Drawable drawable) {
        this.id = id;
        this.title = title;
        this.progress = progress;
        this.drawable = drawable;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public float getProgress() {
        return progress;
    }

    public Drawable getDrawable() {
        return drawable;
    }
}
