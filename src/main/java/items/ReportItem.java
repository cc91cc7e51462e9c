package items;

import java.io.Serializable;

/**
 * One row of the report screen: its kind, the id it reports on, a title and either a text or a
 * value (an audio or image id). Text stays null and value 0 when not given.
 */
public class ReportItem implements Serializable {
    public int type, id, value;
    public String title, text;

    public ReportItem(int type, int id, String title) {
        this.type = type;
        this.id = id;
        this.title = title;
    }

    public ReportItem(int type, int id, String title, String text) {
        this(type, id, title);
        this.text = text;
    }

    public ReportItem(int type, int id, String title, int value) {
        this(type, id, title);
        this.value = value;
    }

    public int getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public int getValue() {
        return value;
    }
}
