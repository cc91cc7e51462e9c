package media;

/**
 * A word split around its sounded part: the text before it, the part itself and the text after.
 */
public class AudioSource {
    public String before, marked, after;

    public AudioSource(String before, String marked, String after) {
        this.before = before;
        this.marked = marked;
        this.after = after;
    }

    /**
     * Each part in its own font colour, in order; a null part is left out.
     */
    public String toColoredHtml(String beforeColor, String markedColor, String afterColor) {
        return part(before, beforeColor) + part(marked, markedColor) + part(after, afterColor);
    }

    private static String part(String text, String color) {
        return text == null || text.isEmpty() ? "" : "<font color=" + color + ">" + text + "</font>";
    }
}
