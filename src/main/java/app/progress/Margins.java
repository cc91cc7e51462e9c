/*
 * Serializable holder of four integer edge values: left, top, right and bottom. The constructor
 * takes them in that order, and the getters return them unchanged. All fields are public, so
 * callers can reassign them after construction.
 */
package app.progress;

import java.io.Serializable;

public class Margins implements Serializable {

    public int left;
    public int top;
    public int right;
    public int bottom;

    public Margins(int left, int top, int right, int bottom, int space) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public int getTop() {
        return top;
    }

    public int getRight() {
        return right;
    }

    public int getLeft() {
        return left;
    }

    public int getBottom() {
        return bottom;
    }
}
