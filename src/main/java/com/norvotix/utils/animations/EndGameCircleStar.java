/*
 * A custom view draws a background ring, a progress arc over it and a ten-vertex star path, all
 * sized from the smaller side of the view on each onDraw. progress holds the clamped target and
 * shownProgress what is drawn. setAnimated decides whether shownProgress jumps to the target or is
 * driven from 0 by a ValueAnimator, which is cancelled on detach.
 */
package com.norvotix.utils.animations;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The end screen's result circle: a ring filled clockwise up to the subtopic progress (0 to 1)
 * around a star, which turns gold once the progress is complete. While animated the ring fills
 * from empty; setAnimated(false) shows the final state at once.
 */
public class EndGameCircleStar extends View {
    public float progress;
    /**
     * The fraction onDraw uses for the arc and for the star's colour; it equals progress only once
     * an animation has ended, or when animation is off.
     */
    public float shownProgress;
    public boolean animated = true;
    public ValueAnimator animator;

    public final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint starPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bounds = new RectF();
    public final Path star = new Path();

    public EndGameCircleStar(Context context) {
        super(context);
        init();
    }

    public EndGameCircleStar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public final void init() {
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(Color.parseColor("#E6E6E6"));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.parseColor("#FFB300"));
        starPaint.setStyle(Paint.Style.FILL);
    }

    public void setProgress(float progress) {
        // Clamped to 0..1, so 1.4 is drawn as a full ring and -0.2 as none.
        this.progress = Math.max(0f, Math.min(1f, progress));
        // While animated, the shown value is left alone: a new progress appears only when
        // setAnimated(true) starts from it, so setProgress must come first.
        if (!animated) {
            shownProgress = this.progress;
        }
        invalidate();
    }

    public void setAnimated(boolean animated) {
        this.animated = animated;
        if (animator != null) {
            animator.cancel();
        }

        if (animated) {
            // The end value is read now; a later setProgress does not change this run.
            animator = ValueAnimator.ofFloat(0f, progress);
            animator.setDuration(1000L);
            animator.setStartDelay(300L);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    shownProgress = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            // Reset before start, so the ring is empty during the 300 ms delay.
            shownProgress = 0f;
            animator.start();
        } else {
            shownProgress = progress;
            invalidate();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animator != null) {
            animator.cancel();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 12f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The stroke is centred on the radius, so the ring's outer edge lies half a stroke inside
        // the view: a 240 px view gives stroke 20 and radius 100, so the edge sits at 110.
        float radius = size / 2f - stroke;

        ringPaint.setStrokeWidth(stroke);
        progressPaint.setStrokeWidth(stroke);
        bounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawCircle(cx, cy, radius, ringPaint);
        // Starts at twelve o'clock (-90 degrees) and sweeps clockwise.
        canvas.drawArc(bounds, -90f, 360f * shownProgress, false, progressPaint);

        // Five-pointed star, its inner radius 0.4 of the outer one.
        float outer = radius * 0.55f;
        float inner = outer * 0.4f;
        star.reset();
        for (int i = 0; i < 10; i++) {
            // Ten vertices 36 degrees apart, starting at the top and alternating outer and inner
            // radius, give the five points.
            double angle = Math.PI / 5 * i - Math.PI / 2;
            float r = i % 2 == 0 ? outer : inner;
            float x = cx + (float) (r * Math.cos(angle));
            float y = cy + (float) (r * Math.sin(angle));
            if (i == 0) {
                star.moveTo(x, y);
            } else {
                star.lineTo(x, y);
            }
        }
        star.close();
        // Takes the arc's colour only once the shown value reaches 1, so during an animation the
        // star changes at the very end.
        starPaint.setColor(shownProgress >= 1f ? progressPaint.getColor() : ringPaint.getColor());
        canvas.drawPath(star, starPaint);
    }
}
