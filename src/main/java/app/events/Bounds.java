/*
 * Serializable holder for a point (x, y) and four padding values around it. The two-argument
 * constructor leaves every padding at its 0f default, while the six-argument one sets all six
 * values at once.
 */
package app.events;

import java.io.Serializable;

public class Bounds implements Serializable {
    /**
     * The fields are public, so callers can change them directly as well as through the getters
     * and setters.
     */
    public float x, y, paddingLeft = 0f, paddingTop = 0f, paddingRight = 0f, paddingBottom = 0f;

    public float getPaddingLeft() {
        return paddingLeft;
    }

    public float getX() {
        return x;
    }

    public float getPaddingRight() {
        return paddingRight;
    }

    public float getPaddingTop() {
        return paddingTop;
    }

    public float getY() {
        return y;
    }

    public float getPaddingBottom() {
        return paddingBottom;
    }

    public void setPaddingLeft(float paddingLeft) {
        this.paddingLeft = paddingLeft;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setPaddingRight(float paddingRight) {
        this.paddingRight = paddingRight;
    }

    public Bounds(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public Bounds(float x, float y, float paddingLeft, float paddingTop, float paddingRight, float paddingBottom) {
        this.x = x;
        this.y = y;
        this.paddingLeft = paddingLeft;
        this.paddingTop = paddingTop;
        this.paddingRight = paddingRight;
        this.paddingBottom = paddingBottom;
    }
}
