package app.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Carries a word list through a Bundle. The list is kept by reference.
 */
public class WordListHolder implements Serializable {
    public ArrayList<WordItem> items;

    public WordListHolder(ArrayList<WordItem> items) {
        this.items = items;
    }

    public ArrayList<WordItem> getItems() {
        return items;
    }

    public ArrayList<WordItem> getWords() {
        return items;
    }

    public ArrayList<WordItem> getList() {
        return items;
    }
}
