/*
 * Serializable note with an integer position, a title and a body. The constructor sets them and
 * getters read them. The fields are public, so they can be reassigned later.
 */
package app.progress2;

import java.io.Serializable;

public class Note implements Serializable {

    public int position;
    public String title;
    public String body;

    public Note(int position, String title, String body, boolean hidden, int newPosition) {
        this.position = position;
        this.title = title;
        this.body = body;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public int getPosition() {
        return position;
    }
}
