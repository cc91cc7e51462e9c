/*
 * Wraps a single selected index behind a getter.
 */
package data;

public class Selection {
    public int index = -1;

    public Selection(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
