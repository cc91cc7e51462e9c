/*
 * Runs TrueTime's NTP initialisation on a background thread with logging off and a 31428 ms
 * connection timeout. The context is only checked for presence, so execute() needs at least one
 * argument, and any failure is silently ignored.
 */
package app.util;

import android.content.Context;
import android.os.AsyncTask;

public class TrueTimeSyncTask extends AsyncTask<Context, Void, Void> {
    @Override
    public Void doInBackground(Context... callerContext) {
        try {
            if (callerContext != null && callerContext.length > 0) {
                com.instacart.library.truetime.TrueTime.build()
                        .withNtpHost("time.google.com")
                        .withLoggingEnabled(false)
                        .withConnectionTimeout(31428)
                        .initialize();
            }
        } catch (Exception ignored) {}

        return null;
    }
}
