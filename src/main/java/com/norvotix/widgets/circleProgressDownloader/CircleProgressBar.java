/*
 * Callers set colours and the three target values (and optionally their starting values) through
 * the setters, then call showProgress or animateProgress. Both only change the shared fraction and
 * invalidate, and onDraw places each arc between its "from" value and its target by that fraction.
 * A running animator is cancelled before a new one starts and when the view leaves its window.
 */
package com.norvotix.widgets.circleProgressDownloader;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The progress ring of a dashboard topic card. Over the ring colour it draws three arcs from the
 * top, each ending at its own fraction of the circle: inactive (seen), active (learning) and, on
 * top, know (known). animateProgress grows each arc from its "from" value to its value;
 * showProgress draws the values at once.
 */
public class CircleProgressBar extends View {
    /**
     * None of the setters invalidate, so a changed colour or value appears only at the next draw,
     * for example after showProgress or animateProgress.
     */
    public int ringColor, inactiveColor, activeColor, knowColor;
    /**
     * Targets as fractions of the whole circle; drawArc clamps them to 0..1, so 1.2 draws a full
     * ring and a negative value draws nothing.
     */
    public float progressInactive, progressActive, progressKnow;
    /**
     * Starting values default to 0, so unless they are set an animation grows each arc from empty.
     */
    public float progressInactiveFrom, progressActiveFrom, progressKnowFrom;
    /**
     * Interpolation position shared by all three arcs, 0 at the "from" values and 1 at the
     * targets; starting at 1 means the targets are drawn even if neither show method is ever
     * called.
     */
    public float fraction = 1f;
    /**
     * Kept only so it can be cancelled; null until the first animateProgress.
     */
    public ValueAnimator animator;

    /**
     * One paint serves the ring and every arc, so each draw sets its colour and width again.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bounds = new RectF();

    public CircleProgressBar(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
        // Round caps give the arc ends rounded tips that reach half a stroke past the arc's end
        // angle.
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setRingColor(int ringColor) {
        this.ringColor = ringColor;
    }

    public void setInactiveColor(int inactiveColor) {
        this.inactiveColor = inactiveColor;
    }

    public void setActiveColor(int activeColor) {
        this.activeColor = activeColor;
    }

    public void setKnowColor(int knowColor) {
        this.knowColor = knowColor;
    }

    public void setProgressInactive(float progressInactive) {
        this.progressInactive = progressInactive;
    }

    public void setProgressActive(float progressActive) {
        this.progressActive = progressActive;
    }

    public void setProgressKnow(float progressKnow) {
        this.progressKnow = progressKnow;
    }

    public void setProgressInactiveFrom(float progressInactiveFrom) {
        this.progressInactiveFrom = progressInactiveFrom;
    }

    public void setProgressActiveFrom(float progressActiveFrom) {
        this.progressActiveFrom = progressActiveFrom;
    }

    public void setProgressKnowFrom(float progressKnowFrom) {
        this.progressKnowFrom = progressKnowFrom;
    }

    public void showProgress() {
        // Cancelling first matters: otherwise the running animator's next update would overwrite
        // the fraction of 1 set below.
        if (animator != null) {
            animator.cancel();
        }
        fraction = 1f;
        invalidate();
    }

    public void animateProgress(long duration) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                fraction = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        // Set before start so a draw that happens before the first update shows the "from" values
        // rather than the old fraction.
        fraction = 0f;
        animator.start();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the update listener from calling invalidate on a view that is no longer attached.
        if (animator != null) {
            animator.cancel();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // For a 120 x 100 view: size 100, stroke 8.33, radius 41.67; since the stroke is centred
        // on the radius its outer edge sits at about 45.8 from the centre, inside the 50
        // available.
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 12f;
        float radius = size / 2f - stroke;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        bounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        paint.setStrokeWidth(stroke);

        // The full ring is drawn first so the arcs cover it.
        paint.setColor(ringColor);
        canvas.drawCircle(cx, cy, radius, paint);

        // Drawing order decides overlap: each later arc paints over the earlier ones, so the know
        // arc stays visible on top.
        drawArc(canvas, inactiveColor, progressInactiveFrom, progressInactive);
        drawArc(canvas, activeColor, progressActiveFrom, progressActive);
        drawArc(canvas, knowColor, progressKnowFrom, progressKnow);
    }

    public final void drawArc(Canvas canvas, int color, float from, float to) {
        // Example: from 0.2, to 0.6, fraction 0.5 gives 0.4, a 144 degree sweep clockwise from the
        // top (-90 degrees is 12 o'clock).
        float value = from + (to - from) * fraction;
        value = Math.max(0f, Math.min(1f, value));
        if (value <= 0f)
            return;
        paint.setColor(color);
        canvas.drawArc(bounds, -90f, 360f * value, false, paint);
    }
}
