package drawing;

import android.graphics.Paint;

/**
 * One SVG-like path of a letter drawing, drawn as a stroke or filled.
 */
public class ShapeItem {
    public String pathData;
    public Paint.Style style;

    public String getPathData() {
        return pathData;
    }

    public void setPathData(String pathData) {
        this.pathData = pathData;
    }

    public Paint.Style getStyle() {
        return style;
    }

    public void setStyle(Paint.Style style) {
        this.style = style;
    }
}
