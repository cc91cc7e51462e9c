package favorites;

/**
 * One saved favourite list: its id (the list's table name), type (3 is a shared list) and order.
 */
public class FavoriteEntry {
    public int order, type;
    public String id;

    public FavoriteEntry(int order, String id, int type) {
        this.order = order;
        this.id = id;
        this.type = type;
    }

    public int getOrder() {
        return order;
    }

    public String getId() {
        return id;
    }

    public int getType() {
        return type;
    }
}
