package items;

/**
 * One entry of the notification list: type, id, time and optional title and message.
 */
public class NotificationItem {
    public int type, id;
    public long time;
    public String title, message;

    public NotificationItem(int type, int id, long time, String title, String message) {
        this.type = type;
        this.id = id;
        this.time = time;
        this.title = title;
        this.message = message;
    }

    public int getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public long getTime() {
        return time;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }
}
