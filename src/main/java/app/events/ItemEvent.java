package app.events;

/**
 * Posted on EventBus by the vocabulary pages. The second argument is either a flag or the id of
 * the item the event is for.
 */
public class ItemEvent {
    public int type, itemId, value;
    public boolean flag;

    public ItemEvent(int type, boolean flag) {
        this.type = type;
        this.flag = flag;
    }

    public ItemEvent(int type, int itemId) {
        this.type = type;
        this.itemId = itemId;
    }

    public ItemEvent(int type, int itemId, int value) {
        this.type = type;
        this.itemId = itemId;
        this.value = value;
    }

    public int getType() {
        return type;
    }

    public int getItemId() {
        return itemId;
    }
}
