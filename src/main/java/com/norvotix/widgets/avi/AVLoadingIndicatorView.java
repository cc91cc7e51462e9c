/*
 * A ValueAnimator loops a phase from 0 to 1 every 900 ms, and each update redraws the view. onDraw
 * derives each dot's radius from that phase, shifted per dot. The animator is built on the first
 * show and reused afterwards; hide and detaching from the window cancel it.
 */
package com.norvotix.widgets.avi;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Loading indicator: three dots that grow and shrink one after another. show() makes it visible
 * and starts the pulse, hide() stops it and hides the view.
 */
public class AVLoadingIndicatorView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public ValueAnimator animator;
    public float phase;

    public AVLoadingIndicatorView(Context context) {
        super(context);
        paint.setColor(Color.GRAY);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GRAY);
    }

    public void show() {
        setVisibility(View.VISIBLE);
        // Built only once, so repeated show calls do not stack update listeners.
        if (animator == null) {
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(900L);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    phase = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });
        }
        animator.start();
    }

    public void hide() {
        if (animator != null) {
            animator.cancel();
        }
        setVisibility(View.GONE);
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
        float step = getWidth() / 3f;
        // Each dot lives in a third of the width; its largest radius is 0.4 of the smaller of that
        // third and the height, so a 300x60 view gives 24.
        float maxRadius = Math.min(step, getHeight()) / 2f * 0.8f;
        for (int i = 0; i < 3; i++) {
            // Each dot is a third of a cycle behind the previous one.
            float t = (phase - i / 3f + 1f) % 1f;
            // The scale runs from 0.4 at t = 0 to 1 at t = 0.5 and back, so a dot never vanishes.
            float scale = 0.4f + 0.6f * (float) Math.abs(Math.sin(Math.PI * t));
            canvas.drawCircle(step * i + step / 2f, getHeight() / 2f, maxRadius * scale, paint);
        }
    }
}
