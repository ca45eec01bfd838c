package me.jaltarel.serverSwitchPro.config;

import me.jaltarel.serverSwitchPro.Main;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Validates plugin configuration on startup.
 *
 * <p>Performs required-field checks for the database, server name,
 * and permission settings, returning true only if the configuration is usable.
 */
public class ConfigValidator {

    private final Main plugin;
    private final FileConfiguration config;

    public ConfigValidator(Main plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfig();
    }

    /**
     * Validates the full configuration and logs errors or warnings.
     *
     * @return true if configuration is valid and the plugin can start
     */
    public boolean validateConfiguration() {
        boolean valid = true;

        // Every check runs even after one fails, so all problems are logged in one startup.
        if (!validateDatabase()) {
            plugin.getLogger().severe("Database configuration is invalid!");
            valid = false;
        }

        if (!validateServerName()) {
            plugin.getLogger().severe("Server name is not configured!");
            valid = false;
        }

        // Permission problems only produce a warning and never change the result.
        if (!validatePermissions()) {
            plugin.getLogger().warning("Permission configuration incomplete!");
        }

        return valid;
    }

    private boolean validateDatabase() {
        // Only presence is checked; an empty or malformed value still passes.
        return config.contains("database.ip") &&
               config.contains("database.port") &&
               config.contains("database.username") &&
               config.contains("database.database");
    }

    private boolean validateServerName() {
        // A missing key defaults to "", so it fails. The literal "SETITHERE!" also counts as
        // unset, compared case-sensitively.
        String serverName = config.getString("server.servername", "");
        return !serverName.isEmpty() && !serverName.equals("SETITHERE!");
    }

    private boolean validatePermissions() {
        return config.contains("permissions.notify") &&
               config.contains("permissions.bypasslimit");
    }

    /**
     * Checks whether a key exists under {@code features.<featureName>}.
     *
     * @param featureName The feature key in the config
     * @return true if the feature key is present
     */
    public boolean isFeatureConfigured(String featureName) {
        // This is true whether the path holds a scalar or a section.
        return config.contains("features." + featureName);
    }

    /**
     * Gets the configuration section for a feature.
     *
     * @param featureName Feature name
     * @return Configuration section or null if not present
     */
    public ConfigurationSection getFeatureConfig(String featureName) {
        // Also returns null when the path exists but holds a scalar.
        return config.getConfigurationSection("features." + featureName);
    }
}
