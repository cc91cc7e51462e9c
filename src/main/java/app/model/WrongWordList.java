package app.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Carries the wrong answer choices through a saved-state Bundle.
 */
public class WrongWordList implements Serializable {
    public ArrayList<WrongWordItem> items;

    public WrongWordList(ArrayList<WrongWordItem> items) {
        this.items = items;
    }

    public ArrayList<WrongWordItem> getItems() {
        return items;
    }

    public ArrayList<WrongWordItem> getWords() {
        return items;
    }
}
