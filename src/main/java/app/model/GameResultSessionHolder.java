/*
 * Wraps a session's CompletedGame list as one Serializable value for a Bundle; getResults and
 * getList return the same list object.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Carries the answers of a session through a Bundle.
 */
public class GameResultSessionHolder implements Serializable {
    public ArrayList<CompletedGame> results;

    public GameResultSessionHolder(ArrayList<CompletedGame> results) {
        this.results = results;
    }

    public ArrayList<CompletedGame> getResults() {
        return results;
    }

    public ArrayList<CompletedGame> getList() {
        return results;
    }
}
