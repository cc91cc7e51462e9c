package app.progress2;

/**
 * Posted on EventBus by the menu screens when a setting screen opens or a setting changes.
 */
public class SettingsEvent {
    public int type;

    public SettingsEvent(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
