package app.game.circle;

/**
 * Called when the player closes a notice shown over a game screen (e.g. the muted-sound warning).
 */
public interface ExitListener {
    void onExit();
}
