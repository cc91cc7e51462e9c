/*
 * Wraps a list of word entries in one Serializable object, keeping the given list by reference.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;

public class WordList implements Serializable {
    public ArrayList<WordEntry> words;

    public WordList(ArrayList<WordEntry> words) {
        this.words = words;
    }

    public ArrayList<WordEntry> getWords() {
        return words;
    }
}
