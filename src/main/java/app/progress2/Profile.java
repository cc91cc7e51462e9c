/*
 * Mutable profile with an integer level that starts at 7 and a label that starts empty, read and
 * changed through getters and setters.
 */
package app.progress2;

public class Profile {

    public int level = 7;
    public String label = "";

    public int getLevel() {
        return level;
    }

    public String getLabel() {
        return label;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
