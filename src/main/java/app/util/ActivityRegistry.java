package app.util;

import android.content.Context;
import android.content.res.Configuration;
import android.view.ContextThemeWrapper;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Gives the app's activities the interface locale. An activity registers from its constructor
 * (with a weak reference, so nothing keeps it alive); once a locale context is applied, every
 * activity registered after that starts with the same locale.
 */
public class ActivityRegistry {
    private static Locale locale;

    public static void register(WeakReference<? extends ContextThemeWrapper> activityRef) {
        ContextThemeWrapper activity = activityRef.get();

        if (locale != null && activity != null) {
            Configuration configuration = new Configuration();
            configuration.setLocale(locale);
            activity.applyOverrideConfiguration(configuration);
        }
    }

    /**
     * Takes the locale of the given (locale) context for the activities that register from now on.
     */
    public static void applyContext(Context localeContext) {
        if (localeContext != null) {
            locale = androidx.core.os.ConfigurationCompat.getLocales(localeContext.getResources().getConfiguration()).get(0);
        }
    }
}
