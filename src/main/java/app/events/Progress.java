/*
 * Holds a progress record made of an id, a total, a done flag and a list of integer values.
 */
package app.events;

import java.util.ArrayList;

public class Progress {
    public int total, id;
    public ArrayList<Integer> values;
    public boolean done;

    public int getTotal() {
        return total;
    }

    public int getId() {
        return id;
    }

    public ArrayList<Integer> getValues() {
        return values;
    }

    public boolean isDone() {
        return done;
    }

    public Progress(int id, int total, boolean done, ArrayList<Integer> values) {
        this.id = id;
        this.total = total;
        this.done = done;
        this.values = values;
    }

    /**
     * Leaves values null. The id-only constructor below also leaves total at 0 and done at false.
     */
    public Progress(int id, int total, boolean done) {
        this.id = id;
        this.total = total;
        this.done = done;
    }

    public Progress(int id) {
        this.id = id;
    }
}
