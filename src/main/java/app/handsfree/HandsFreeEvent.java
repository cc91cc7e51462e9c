package app.handsfree;

/**
 * Posted on EventBus by the hands-free screens; 1 asks the list to recheck its filter.
 */
public class HandsFreeEvent {
    public int eventType;

    public HandsFreeEvent(int eventType) {
        this.eventType = eventType;
    }

    public int getEventType() {
        return eventType;
    }
}
