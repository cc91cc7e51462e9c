package app.game.circle;

/**
 * Called when the player leaves a game screen, so notices shown over it (e.g. the muted-sound
 * warning) are not shown again.
 */
public interface ExitListener {
    void onExit();
}
