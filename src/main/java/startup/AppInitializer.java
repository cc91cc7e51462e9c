package startup;

import android.app.Application;

import app.util.AppPreferences;

/**
 * What the application sets up before anything else runs: the first run time, which is kept from
 * the very first launch on.
 */
public class AppInitializer {

    public static void init(Application application) {
        AppPreferences.initFirstRunAppTime(application);
    }
}
