package favorites;

/**
 * One row of a favourite list as uploaded: item id, title, order, group id, status (2 removed)
 * and type (1 group, 2 word, else phrase).
 */
public class ProgressRecord {
    public int id, order, groupId, status, type;
    public String title;

    public ProgressRecord(int id, String title, int order, int groupId, int status, int type) {
        this.id = id;
        this.title = title;
        this.order = order;
        this.groupId = groupId;
        this.status = status;
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getOrder() {
        return order;
    }

    public int getGroupId() {
        return groupId;
    }

    public int getStatus() {
        return status;
    }

    public int getType() {
        return type;
    }
}
