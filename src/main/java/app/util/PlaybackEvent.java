/*
 * Carries an integer event type; SoundPlayer posts type 1 on the EventBus when playback starts
 * immediately.
 */
package app.util;

public class PlaybackEvent {
    public int type;

    public PlaybackEvent(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
