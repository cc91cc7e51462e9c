/*
 * setShapes swaps the list, hides the view when the list is empty and requests a redraw. onDraw
 * then scales the canvas to the view and parses and paints each item with one shared Paint.
 */
package drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.graphics.PathParser;

import com.norvotix.turkish.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a letter's shapes (path data on a 100 x 100 grid), each stroked or filled as its item says,
 * scaled to the view.
 */
public class ShapeView extends View {
    public List<ShapeItem> shapes = new ArrayList<>();
    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ShapeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(context.getColor(R.color.alphabet_shape_color));
        // Stroke width is in grid units and scales with the canvas: 6 units on a 300 px wide view
        // are 18 px across.
        paint.setStrokeWidth(6);
    }

    public void setShapes(List<ShapeItem> shapes) {
        this.shapes = shapes;
        setVisibility(shapes.isEmpty() ? GONE : VISIBLE);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Example: a 300 x 200 view scales x by 3 and y by 2, so grid point (50, 50) lands at
        // (150, 100).
        canvas.scale(getWidth() / 100f, getHeight() / 100f);
        for (ShapeItem shape : shapes) {
            // Path data is parsed again on every draw.
            Path path = PathParser.createPathFromPathData(shape.getPathData());
            paint.setStyle(shape.getStyle());
            canvas.drawPath(path, paint);
        }
    }
}
