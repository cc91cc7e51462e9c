/*
 * Serializable pair of float width and height, set by the constructor and read through getters or
 * the public fields.
 */
package app.progress;

import java.io.Serializable;

public class Dimensions implements Serializable {

    public float width;
    public float height;

    public Dimensions(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public float getHeight() {
        return height;
    }

    public float getWidth() {
        return width;
    }
}
