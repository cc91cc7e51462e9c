package app.events;

/**
 * Posted on EventBus. The type is also read as code or action, the int value as user type, and
 * the text as email, message or payload.
 */
public class MessageEvent {

    /**
     * Named codes share the numbers the screens handle: 16 refreshes lists that depend on the
     * premium state, 17 follows a course or language change. 18 says downloaded content is ready.
     */
    public static final int CODE_LANGUAGE_CHANGED = 17;
    public static final Integer REFRESH_PREMIUM = 16;
    public static final Integer PURCHASE_UPDATED = 16;
    public static final Integer CONTENT_READY = 18;

    public int type;
    public int value;
    public String message;

    public MessageEvent(int type) {
        this.type = type;
    }

    public MessageEvent(int type, int value) {
        this.type = type;
        this.value = value;
    }

    public MessageEvent(int type, String message) {
        this.type = type;
        this.message = message;
    }

    public int getType() {
        return type;
    }

    public int getCode() {
        return type;
    }

    public int getAction() {
        return type;
    }

    public int getValue() {
        return value;
    }

    public int getUserType() {
        return value;
    }

    public String getMessage() {
        return message;
    }

    public String getEmail() {
        return message;
    }

    public String getPayload() {
        return message;
    }
}
