package startup;

import android.app.Application;

import org.greenrobot.eventbus.EventBus;

import app.util.AppPreferences;

/**
 * What the application sets up before anything else runs: the app-wide event bus and the first
 * run time (kept from the very first launch on).
 */
public class AppInitializer {

    public static void init(Application application) {
        EventBus.builder()
                .logNoSubscriberMessages(false)
                .sendNoSubscriberEvent(false)
                .installDefaultEventBus();
        AppPreferences.initFirstRunAppTime(application);
    }
}
