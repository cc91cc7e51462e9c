/*
 * Serializable lesson record holding an order, a title and a locked flag. The constructor sets
 * them, taking order before title. The public fields let callers change them later.
 */
package app.progress;

import java.io.Serializable;

public class Lesson implements Serializable {

    public String title;
    public int order;
    public boolean locked;

    public Lesson(int order, String title, boolean locked) {
        this.title = title;
        this.order = order;
        this.locked = locked;
    }

    public String getTitle() {
        return title;
    }

    public int getOrder() {
        return order;
    }

    public boolean isLocked() {
        return locked;
    }
}
