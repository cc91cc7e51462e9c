package app.events;

/**
 * Posted on EventBus when favourites or course data changed: 1 after a local change, 2 after a
 * sync.
 */
public class DataChangedEvent {
    public int type;

    public DataChangedEvent(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
