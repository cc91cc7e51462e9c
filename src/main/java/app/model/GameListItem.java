/*
 * Holds one game of a circle with the words it uses. getAppId and getAppType read one field, and
 * getCircleId and getGameType read another. getItems and getWords return the same list object.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One game of a circle with its words. appType is also read as app id, gameType as circle id.
 */
public class GameListItem implements Serializable {
    public int appType, gameType, gameId;
    public String title;
    public ArrayList<WordItem> items;

    public GameListItem(int appType, int gameType, int gameId, String title, ArrayList<WordItem> items) {
        this.appType = appType;
        this.gameType = gameType;
        this.gameId = gameId;
        this.title = title;
        this.items = items;
    }

    public int getAppType() {
        return appType;
    }

    public int getAppId() {
        return appType;
    }

    public int getGameType() {
        return gameType;
    }

    public int getCircleId() {
        return gameType;
    }

    public int getGameId() {
        return gameId;
    }

    public String getTitle() {
        return title;
    }

    public ArrayList<WordItem> getItems() {
        return items;
    }

    public ArrayList<WordItem> getWords() {
        return items;
    }

    /**
     * Replaces the list reference; the old list is not changed or copied.
     */
    public void setItems(ArrayList<WordItem> items) {
        this.items = items;
    }
}
