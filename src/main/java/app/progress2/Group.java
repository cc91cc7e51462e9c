/*
 * Serializable pairing of a list of notes with a list of options. Both lists are kept by reference
 * as given, and either may be null, since the constructor does not check.
 */
package app.progress2;

import java.io.Serializable;
import java.util.ArrayList;

public class Group implements Serializable {

    public ArrayList<Note> items;
    public ArrayList<Option> options;

    public Group(ArrayList<Note> items, ArrayList<Option> options) {
        this.items = items;
        this.options = options;
    }

    public ArrayList<Option> getOptions() {
        return options;
    }

    public ArrayList<Note> getItems() {
        return items;
    }
}
