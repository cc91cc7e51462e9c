package com.norvotix.widgets.circleProgress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Donut chart of the progress card: the ring is split into one equal arc per item (letters,
 * alphabet, words, phrases), each filled up to its value in its selected colour on its
 * unselected colour.
 */
public class CircleProgressView extends View {
    public ArrayList<ProgressItem> items = new ArrayList<>();
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bounds = new RectF();
    /**
     * Index of the segment drawn wider, as the page shown beside the chart; -1 for none.
     */
    public int currentSelected = -1;

    public CircleProgressView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setItems(ArrayList<ProgressItem> items) {
        this.items = items;
        invalidate();
    }

    public void setCurrentSelected(int position) {
        this.currentSelected = position;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (items == null || items.isEmpty())
            return;

        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 10f;
        float radius = size / 2f - stroke;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        bounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        paint.setStrokeWidth(stroke);

        // A 2 degree gap separates the arcs.
        float sweep = 360f / items.size();
        float start = -90f;
        for (int i = 0; i < items.size(); i++) {
            ProgressItem item = items.get(i);
            float arc = sweep - 2f;
            paint.setStrokeWidth(i == currentSelected ? stroke * 1.5f : stroke);
            paint.setColor(item.unselectedColor);
            canvas.drawArc(bounds, start, arc, false, paint);
            paint.setColor(item.selectedColor);
            canvas.drawArc(bounds, start, arc * Math.max(0f, Math.min(1f, item.value)), false, paint);
            start += sweep;
        }
    }

    /**
     * One segment: colours, value (0 to 1), learned of total items, title, and the separator and
     * icon drawables shown with it in the card (-1 for none).
     */
    public static class ProgressItem implements Serializable {
        public int selectedColor, unselectedColor;
        public float value;
        public int learned, total;
        public String title;
        public int separatorRes, iconRes;

        public ProgressItem(int selectedColor, int unselectedColor, float value, int learned, int total, String title, int separatorRes, int iconRes) {
            this.selectedColor = selectedColor;
            this.unselectedColor = unselectedColor;
            this.value = value;
            this.learned = learned;
            this.total = total;
            this.title = title;
            this.separatorRes = separatorRes;
            this.iconRes = iconRes;
        }

        public float getValue() {
            return value;
        }

        public void setValue(float value) {
            this.value = value;
        }

        public void setLearned(int learned) {
            this.learned = learned;
        }

        public void setTotal(int total) {
            this.total = total;
        }
    }
}
