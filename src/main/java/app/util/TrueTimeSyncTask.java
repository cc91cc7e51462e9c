package app.util;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Runs the time sync off the main thread. It needs at least one Context argument but never passes
 * it on. Failures are swallowed.
 */
public class TrueTimeSyncTask extends AsyncTask<Context, Void, Void> {
    @Override
    public Void doInBackground(Context... callerContext) {
        try {
            if (callerContext != null && callerContext.length > 0) {
                com.instacart.library.truetime.b_2.c()
                        .m("time.google.com")
                        .l(false)
                        .k(31428)
                        .e();
            }
        } catch (Exception ignored) {}

        return null;
    }
}
