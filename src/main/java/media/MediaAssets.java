/*
 * showTutorial waits the given delay on the main looper, then, if the activity is still running
 * and the target is shown, adds an Overlay over the whole window. Overlay paints the window dark
 * and cuts a rounded hole over the target, reading both positions at each draw. A tap anywhere on
 * the overlay removes it, and, unless the options are cancelable, also clicks the target.
 */
package media;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import tutorial.TutorialOptions;

/**
 * Tutorial keys (the scene numbers AppPreferences counts tutorials under) and the overlay that
 * points out a view: the window is dimmed except over the target, and a tap closes it.
 */
public class MediaAssets {
    public static final int MATCH_GAME = 1;
    public static final int COURSES_TUTORIAL = 5;
    public static final int STORE = 6;
    public static final int PROMO_KEY = 7;
    public static final int dashboard_tip_key = 8;

    /** The item id the vocabulary screens currently show. */
    public static int current = 0;

    public void showTutorial(final Activity activity, final TutorialOptions options, long delay) {
        // Posting to the main looper runs the view work on the UI thread whatever thread calls
        // this.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checked when the delay ends, since the activity may have finished or the target
                // been hidden in the meantime.
                if (activity == null || activity.isFinishing() || options.target == null || !options.target.isShown()) {
                    return;
                }
                // The decor view is the window's root, so the overlay lies over every other view
                // of the activity.
                final ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
                final Overlay overlay = new Overlay(activity, options.target);
                overlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        root.removeView(overlay);
                        // Without cancelable, a tap on the target is passed on to it as well.
                        if (!options.cancelable) {
                            options.target.performClick();
                        }
                    }
                });
                // A width or height of 0 or less falls back to the full window: width 0 with
                // height 400 gives a full-width overlay 400 px high.
                root.addView(overlay, new FrameLayout.LayoutParams(
                        options.width > 0 ? options.width : ViewGroup.LayoutParams.MATCH_PARENT,
                        options.height > 0 ? options.height : ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }, delay);
    }

    private static final class Overlay extends View {
        private final View target;
        private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int[] location = new int[2];
        private final int[] ownLocation = new int[2];

        Overlay(Context context, View target) {
            super(context);
            this.target = target;
            // CLEAR erases whatever lies under the rectangle drawn with this paint, which opens
            // the hole in the dim layer.
            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            // A software layer gives the view its own offscreen buffer, so CLEAR erases only the
            // overlay's dim pixels and the window beneath shows through.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Alpha 170 of 255, about two thirds opaque black.
            canvas.drawColor(Color.argb(170, 0, 0, 0));
            target.getLocationOnScreen(location);
            getLocationOnScreen(ownLocation);
            // Screen positions made relative to the overlay: a target at 100,300 on screen with
            // the overlay at 0,50 gives a hole at 100,250.
            float left = location[0] - ownLocation[0];
            float top = location[1] - ownLocation[1];
            // A 12 dp corner radius, 24 px at density 2.0.
            float radius = 12 * getResources().getDisplayMetrics().density;
            canvas.drawRoundRect(new RectF(left, top, left + target.getWidth(), top + target.getHeight()), radius, radius, clearPaint);
        }
    }
}
