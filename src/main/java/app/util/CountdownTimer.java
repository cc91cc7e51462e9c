/*
 * Counts down to a fixed end time on the main thread. start() shows the time left at once, and the
 * tick then re-posts itself through the handler every second. The chain ends when stop() clears
 * the running flag and the queued tick, or when the time left reaches zero.
 */
package app.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import java.util.Locale;

/**
 * Shows the time left until an end time as HH:MM:SS in a text view, once a second, and tells the
 * listener when it runs out.
 */
public class CountdownTimer {

    public interface CountdownListener {
        void onFinish();
    }

    private final TextView textView;
    private final long startTime;
    private final long endTime;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CountdownListener listener;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            // The clock is clamped to startTime, so before the start the full span endTime minus
            // startTime is shown.
            long left = endTime - Math.max(AppUtils.currentTimeMillis(), startTime);

            if (left <= 0) {
                // At zero the view shows 00:00:00 and the listener is called once, because no
                // further tick is posted.
                running = false;
                textView.setText(format(0));
                if (listener != null) {
                    listener.onFinish();
                }
                return;
            }
            textView.setText(format(left));
            handler.postDelayed(this, 1000);
        }
    };

    public CountdownTimer(Context context, TextView textView, long startTime, long endTime) {
        this.textView = textView;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public void setListener(CountdownListener listener) {
        this.listener = listener;
    }

    public void start() {
        running = true;
        // Drops any queued tick first, so calling start twice does not run two chains side by
        // side.
        handler.removeCallbacks(tick);
        tick.run();
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }

    private static String format(long millis) {
        // For example, 3,725,000 ms is 3725 s, which formats as "01:02:05"; hours are not wrapped
        // at 24.
        long seconds = millis / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
