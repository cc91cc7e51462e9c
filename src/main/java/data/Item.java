/*
 * Serializable text entry with an id and a position. The constructor sets all three values from
 * its arguments.
 */
package data;

import java.io.Serializable;

public class Item implements Serializable {
    public int position;
    public int id;
    public String text;

    public int getId() {
        return id;
    }

    public int getPosition() {
        return position;
    }

    public String getText() {
        return text;
    }

    public Item(int id, int position, String text) {
        this.id = id;
        this.position = position;
        this.text = text;
    }
}
