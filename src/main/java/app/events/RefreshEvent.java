package app.events;

/**
 * Posted on EventBus when a menu screen closes after changing something.
 */
public class RefreshEvent {
    public int type;

    public RefreshEvent(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
