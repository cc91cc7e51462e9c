/*
 * Logs screen views, plain events, game selections and game ends to Firebase Analytics. The first
 * three methods take an activity and fetch the instance through getAnalytics. logGameEnd takes no
 * activity, so it relies on the static field an earlier call has already set.
 */
package app.util;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Screen and game analytics events.
 */
public class Analytics {
    /**
     * This field is static, so every Analytics object shares it. It is set by the first call that
     * passes a non-null activity and is then reused.
     */
    private static FirebaseAnalytics firebaseAnalytics;

    private FirebaseAnalytics getAnalytics(Activity activity) {
        // If no instance exists yet and the activity is null, this returns null and callers log
        // nothing.
        if (firebaseAnalytics == null && activity != null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        }
        return firebaseAnalytics;
    }

    public void logScreen(Activity activity, String screenName) {
        FirebaseAnalytics analytics = getAnalytics(activity);
        if (analytics == null) return;
        Bundle params = new Bundle();
        params.putString("screen_name", screenName);
        params.putString("screen_class", activity.getClass().getSimpleName());
        analytics.logEvent("screen_view", params);
    }

    public void trackEvent(Activity activity, String event) {
        FirebaseAnalytics analytics = getAnalytics(activity);
        if (analytics == null) return;
        // Null parameters send the event name alone.
        analytics.logEvent(event, null);
    }

    public void logGameSelected(Activity activity, int gameKind, int gameId) {
        FirebaseAnalytics analytics = getAnalytics(activity);
        if (analytics == null) return;
        Bundle params = new Bundle();
        params.putInt("game_kind", gameKind);
        params.putInt("game_id", gameId);
        analytics.logEvent("game_selected", params);
    }

    /**
     * Has no activity of its own: it logs through the analytics instance an earlier call (a game
     * screen is always logged before its end) obtained; before any, nothing is logged.
     */
    public void logGameEnd(String gameName, int gameIndex, int circleGameId) {
        if (firebaseAnalytics == null) return;
        Bundle params = new Bundle();
        params.putString("game_name", gameName);
        params.putInt("game_index", gameIndex);
        params.putInt("circle_game_id", circleGameId);
        firebaseAnalytics.logEvent("game_end", params);
    }
}
