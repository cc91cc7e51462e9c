/*
 * Draws its text range over a filled rectangle in its own background color, then redraws the text
 * in its own text color. Width comes from measuring the text with the given paint, so the size
 * reported to layout and the rectangle drawn match.
 */
package search;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

public class HighlightSpan extends ReplacementSpan {

    public int backgroundColor = 0;
    public int textColor = 0;

    public HighlightSpan(int backgroundColor, int textColor){
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
    }

    public final float measureSpan(Paint paint, CharSequence text, int start, int end) {
        return paint.measureText(text, start, end);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        // Spans from x to x plus the measured width and from the line's top to its bottom.
        RectF rect = new RectF(x, top, measureSpan(paint, text, start, end) + x, bottom);
        paint.setColor(backgroundColor);
        canvas.drawRect(rect, paint);
        paint.setColor(textColor);
        canvas.drawText(text, start, end, x, y, paint);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // The line keeps the text's height, also when the span covers all of it.
        if (fm != null) paint.getFontMetricsInt(fm);
        // Width is rounded to whole pixels, e.g. 42.6 becomes 43.
        return Math.round(measureSpan(paint, text, start, end));
    }
}
