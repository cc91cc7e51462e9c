package app.util;

import java.util.Locale;

/**
 * What the device's speech services can do for a language.
 */
public class DeviceChecker {
    private Locale locale = Locale.getDefault();

    public DeviceChecker forLanguage(int languageId) {
        locale = new Locale(AppUtils.getLanguageCode(languageId));
        return this;
    }

    /**
     * A language counts as supported for speech when the device knows a locale of it.
     */
    public boolean isSpeechSupported() {
        for (Locale available : Locale.getAvailableLocales()) {
            if (available.getLanguage().equals(locale.getLanguage())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The language tag the speech recogniser is asked for, e.g. "tr".
     */
    public String getSpeechLocale() {
        return locale.toLanguageTag();
    }
}
