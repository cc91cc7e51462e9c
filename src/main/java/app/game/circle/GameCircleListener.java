/*
 * Serializable callbacks for reporting a game result, looking up game ids by index, and dismissal.
 */
package app.game.circle;

import java.io.Serializable;

public interface GameCircleListener extends Serializable {
    void onGameResult(int gameId, int result, int stage, String scoreStars, int score);

    Integer getGameIdAt(int index);

    void onCircleDismissed();
}
