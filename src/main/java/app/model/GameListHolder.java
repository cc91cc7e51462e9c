package app.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Carries the games of a circle through a saved-state Bundle.
 */
public class GameListHolder implements Serializable {
    public ArrayList<GameListItem> list;

    public GameListHolder(ArrayList<GameListItem> list) {
        this.list = list;
    }

    public ArrayList<GameListItem> getList() {
        return list;
    }
}
