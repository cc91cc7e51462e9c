package app.events;

import com.norvotix.widgets.SmartEditText;

/**
 * Posted on EventBus by the game screens. Types: 1 back request, 2 show the keyboard for
 * editText, 3 hide it, 4 close the end-game screen. gameId and gameType stay 0 unless given.
 */
public class GameEvent {
    public int type, gameId, gameType;
    public SmartEditText editText;

    public GameEvent(int type) {
        this.type = type;
    }

    public GameEvent(int type, SmartEditText editText) {
        this.type = type;
        this.editText = editText;
    }

    public GameEvent(int gameId, int type) {
        this.gameId = gameId;
        this.type = type;
    }

    public GameEvent(int gameId, int gameType, int type) {
        this.gameId = gameId;
        this.gameType = gameType;
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public int getGameId() {
        return gameId;
    }

    public SmartEditText getEditText() {
        return editText;
    }
}
