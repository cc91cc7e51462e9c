package app.events;

/**
 * Posted on EventBus by menu, store and ad screens: a type (menu item id or action) with an
 * optional source screen, value and time. Fields not given stay 0.
 */
public class ActionEvent {
    public long time;
    public int source, type, value;

    public ActionEvent(int type) {
        this.type = type;
    }

    public ActionEvent(int type, int value) {
        this.type = type;
        this.value = value;
    }

    public ActionEvent(int source, int type, int value) {
        this.source = source;
        this.type = type;
        this.value = value;
    }

    public ActionEvent(long time, int source, int type, int value) {
        this.time = time;
        this.source = source;
        this.type = type;
        this.value = value;
    }

    public long getTime() {
        return time;
    }

    public int getSource() {
        return source;
    }

    public int getType() {
        return type;
    }

    public int getValue() {
        return value;
    }
}
