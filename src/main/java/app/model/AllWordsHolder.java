package app.model;

import java.io.Serializable;
import java.util.ArrayList;

import app.progress2.Note;

/**
 * Carries the full word list of a match game through a Bundle.
 */
public class AllWordsHolder implements Serializable {
    public ArrayList<Note> words;

    public AllWordsHolder(ArrayList<Note> words) {
        this.words = words;
    }

    public ArrayList<Note> getWords() {
        return words;
    }
}
