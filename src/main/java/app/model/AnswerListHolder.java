/*
 * Wraps an AnswerItem list as one Serializable value for a Bundle; the list is kept by reference,
 * not copied.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Carries an answer list through a Bundle.
 */
public class AnswerListHolder implements Serializable {
    public ArrayList<AnswerItem> items;

    public AnswerListHolder(ArrayList<AnswerItem> items) {
        this.items = items;
    }

    public ArrayList<AnswerItem> getItems() {
        return items;
    }
}
