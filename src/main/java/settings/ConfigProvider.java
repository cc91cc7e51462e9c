package settings;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The remote config parameters the app keeps (each a JSON text, stored with
 * AppPreferences.setRemoteConfigJson) and their values before the first fetch.
 */
public class ConfigProvider {

    public static Map<String, String> getConfig() {
        Map<String, String> config = new LinkedHashMap<>();
        for (String key : new String[]{"StoreUI", "Onboarding", "AppValues", "Notifications", "Hints", "Games",
                "Favorite", "DailyGoal", "Review"}) {
            config.put(key, "{}");
        }
        return config;
    }
}
