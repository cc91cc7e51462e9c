/*
 * The image matrix is rebuilt by applyZoom each time: a fit-and-centre base matrix followed by
 * zoomMatrix, which gathers pinch scaling and drag offsets. scale tracks the total zoom apart from
 * the matrix so it can be clamped to 1..4. applyZoom runs on pinch, drag, size change and every
 * new drawable, so a new image keeps the current zoom until resetZoom. onTouchEvent consumes every
 * event and turns an unzoomed release into a click.
 */
package com.norvotix.widgets.imageView;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView that can be zoomed with two fingers (1x to 4x) and moved while zoomed. resetZoom
 * shows the whole image again.
 */
public class TouchImageView extends AppCompatImageView {
    public static final float MAX_SCALE = 4f;

    /**
     * Holds only the user's zoom and pan in view coordinates; applyZoom adds the fit on top of it.
     */
    public final Matrix zoomMatrix = new Matrix();
    /**
     * Running product of the pinch factors, kept between 1 and MAX_SCALE.
     */
    public float scale = 1f;
    /**
     * Position of the previous event, used to turn moves into pan offsets.
     */
    public float lastX, lastY;
    public ScaleGestureDetector scaleDetector;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public final void init(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                // The factor is recomputed from the clamped scale so matrix and scale agree: at
                // scale 3.5 a factor of 1.5 would give 5.25, clamped to 4, so 4 / 3.5 = 1.143 is
                // applied.
                float newScale = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
                factor = newScale / scale;
                scale = newScale;
                zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyZoom();
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Panning happens only when zoomed and not during a pinch; the last position is
                // updated in every case so a later drag does not jump.
                if (isZoomed() && !scaleDetector.isInProgress()) {
                    zoomMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    applyZoom();
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP: {
                // When a finger lifts, tracking continues from another pointer (pointer 1 if
                // pointer 0 lifted, else pointer 0), so the next move's offset does not jump.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                break;
            }
            case MotionEvent.ACTION_UP:
                // A plain tap on an image that is not zoomed stays a click.
                if (!isZoomed()) {
                    // Since onTouchEvent returns true without calling the superclass, click
                    // listeners fire only through this call.
                    performClick();
                }
                break;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * The image is fitted to the view (centred), then the zoom is applied on top.
     */
    public final void applyZoom() {
        // At or below 1x the zoom and any pan are discarded, so zooming fully out recentres the
        // image.
        if (scale <= 1f) {
            scale = 1f;
            zoomMatrix.reset();
        }
        Matrix matrix = new Matrix();
        Drawable drawable = getDrawable();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            // Fits the drawable's intrinsic size into the view keeping its aspect ratio, centred;
            // a drawable without an intrinsic size gets only the zoom matrix.
            matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        matrix.postConcat(zoomMatrix);
        // MATRIX scale type is needed for setImageMatrix to take effect.
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(matrix);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The base fit depends on the view size, so it is rebuilt when the size changes.
        applyZoom();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The superclass constructor can call setImageDrawable before this class's field
        // initializers run, when zoomMatrix is still null.
        if (zoomMatrix != null) {
            applyZoom();
        }
    }

    public boolean isZoomed() {
        return scale > 1f;
    }

    public void resetZoom() {
        scale = 1f;
        zoomMatrix.reset();
        applyZoom();
    }
}
