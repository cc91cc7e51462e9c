/*
 * A lazily created, process-wide singleton holding parameter keys with default values in insertion
 * order; ConfigSyncTask reads it through getConfig, and until setConfig runs the map is empty.
 */
package config;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the remote config parameters the app keeps, with their default values.
 */
public class ConfigManager {
    private static ConfigManager instance;

    private Map<String, String> config = new LinkedHashMap<>();

    public static synchronized ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }

    public void setConfig(Map<String, String> config) {
        // Stores a copy, so later changes to the caller's map do not reach the stored values.
        this.config = new LinkedHashMap<>(config);
    }

    public Map<String, String> getConfig() {
        return Collections.unmodifiableMap(config);
    }
}
