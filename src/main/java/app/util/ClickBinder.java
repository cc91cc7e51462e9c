package app.util;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Binds a click callback to a view. With animation on, the view shrinks slightly while pressed
 * and springs back when released or cancelled; the callback runs on the click itself.
 */
public class ClickBinder {

    /**
     * Called when the bound view is clicked. The result tells whether the click was consumed;
     * the binder itself does nothing more with it.
     */
    public interface ClickCallback {
        boolean onClick(View v);
    }

    private static final float PRESSED_SCALE = 0.95f;
    private static final long PRESS_DURATION = 100;

    private final View view;
    private final boolean animate;

    public ClickBinder(View view, boolean animate) {
        this.view = view;
        this.animate = animate;
    }

    /**
     * Sets the click listener (and, with animation on, the press animation) on the view. A null
     * view binds nothing.
     */
    @SuppressLint("ClickableViewAccessibility")
    public ClickBinder bind(final ClickCallback callback) {
        if (view == null) {
            return this;
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onClick(v);
                }
            }
        });

        if (animate) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            v.animate().cancel();
                            v.animate().scaleX(PRESSED_SCALE).scaleY(PRESSED_SCALE).setDuration(PRESS_DURATION).start();
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            v.animate().cancel();
                            v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(PRESS_DURATION).start();
                            break;
                    }
                    // Not consumed, so the view still performs its click.
                    return false;
                }
            });
        }
        return this;
    }
}
