/*
 * Serializable pairing of an id with a points value. The constructor always overwrites the 0
 * default.
 */
package data;

import java.io.Serializable;

public class Score implements Serializable {
    public int id;
    public int points = 0;
    public int getId() {
        return id;
    }

    public int getPoints() {
        return points;
    }

    public Score(int id, int points) {
        this.id = id;
        this.points = points;
    }
}
