package com.norvotix.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * The floating microphone shown while speech is being recognised: a round button in the
 * background colour with an inner circle in the icon colour and a microphone drawn on it.
 * configure sets both colours and the diameter in pixels.
 */
public class speechMicView extends View {
    public final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint iconBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint micPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF rect = new RectF();

    public speechMicView(Context context) {
        super(context);
        micPaint.setColor(Color.WHITE);
    }

    public speechMicView(Context context, AttributeSet attrs) {
        super(context, attrs);
        micPaint.setColor(Color.WHITE);
    }

    public void configure(int backgroundColor, int iconBackgroundColor, int size) {
        backgroundPaint.setColor(backgroundColor);
        iconBackgroundPaint.setColor(iconBackgroundColor);

        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            params.width = size;
            params.height = size;
            setLayoutParams(params);
        }
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        canvas.drawCircle(cx, cy, size / 2f, backgroundPaint);
        canvas.drawCircle(cx, cy, size / 3f, iconBackgroundPaint);

        // Microphone: a rounded capsule on a stand.
        float w = size / 10f;
        float h = size / 5f;
        rect.set(cx - w, cy - h, cx + w, cy + h / 3f);
        canvas.drawRoundRect(rect, w, w, micPaint);
        micPaint.setStrokeWidth(size / 40f);
        canvas.drawLine(cx, cy + h / 3f, cx, cy + h * 0.8f, micPaint);
        canvas.drawLine(cx - w, cy + h * 0.8f, cx + w, cy + h * 0.8f, micPaint);
    }
}
