/*
 * Brings an older configuration up to CURRENT_VERSION by adding missing feature sections with
 * default values, then stamping the new version and saving. initialize() reads config-version,
 * defaulting to 1.0.0, and calls migrateConfiguration only when it differs from the current
 * version. There each step applies when the stored version compares older than that step's
 * threshold, so a 1.0.0 config receives every step in order. Nothing is written to disk unless a
 * step changed a value.
 */
package me.jaltarel.serverSwitchPro.features;

import java.util.Arrays;
import java.util.List;

import me.jaltarel.serverSwitchPro.Main;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Configuration migration system for upgrading config between versions
 */
public class ConfigMigrationModule implements FeatureModule {
    private final Main plugin;
    private final String CURRENT_VERSION = "2.1.0";
    private String configVersion;

    public ConfigMigrationModule(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public void initialize() {
        FileConfiguration config = plugin.getConfig();
        configVersion = config.getString("config-version", "1.0.0");
        
        // Any stored version other than the current one enters migration, including a newer one
        // such as 3.0.0; none of the version checks pass then, so nothing is changed or saved.
        if (!configVersion.equals(CURRENT_VERSION)) {
            plugin.getLogger().info("Migrating configuration from " + configVersion + " to " + CURRENT_VERSION);
            migrateConfiguration();
        } else {
            plugin.getLogger().info("Configuration is up to date");
        }
    }

    @Override
    public void disable() {
        // No resources to clean
    }

    @Override
    public String getName() {
        return "Config Migration";
    }

    private void migrateConfiguration() {
        FileConfiguration config = plugin.getConfig();
        boolean modified = false;
        
        // Add rate-limiting and cooldown sections for configs older than 1.3.0
        if (isOlderVersion(configVersion, "1.3.0")) {
            // |= keeps a true from an earlier step when a later step returns false.
            modified |= addNewFeatureConfigs(config);
        }
        
        // Add advanced feature sections for configs older than 2.0.0
        if (isOlderVersion(configVersion, "2.0.0")) {
            modified |= addAdvancedFeatures(config);
        }
        
        // Update version
        if (isOlderVersion(configVersion, CURRENT_VERSION)) {
            // Stamping the version means the next start finds the versions equal and skips
            // migration.
            config.set("config-version", CURRENT_VERSION);
            modified = true;
        }
        
        if (modified) {
            // Changes so far live only in the in-memory config; saveConfig writes them to the
            // file.
            plugin.saveConfig();
            plugin.getLogger().info("Configuration migration completed (" + CURRENT_VERSION + ")");
        }
    }

    private boolean addNewFeatureConfigs(FileConfiguration config) {
        boolean modified = false;
        
        // Add rate-limiting config if not present
        if (!config.contains("features.rate-limiting")) {
            config.set("features.rate-limiting.enabled", false);
            config.set("features.rate-limiting.max-switches-per-minute", 10);
            config.set("features.rate-limiting.cooldown-seconds", 2);
            modified = true;
        }
        
        // Add cooldown config if not present
        if (!config.contains("features.cooldown")) {
            config.set("features.cooldown.enabled", false);
            config.set("features.cooldown.seconds", 5);
            modified = true;
        }
        
        return modified;
    }

    private boolean addAdvancedFeatures(FileConfiguration config) {
        boolean modified = false;
        
        List<String> features = Arrays.asList("anomaly-detection", "statistics", "audit-logs",
            "capacity-management", "smart-routing", "webhooks", "litebans-integration", "priority-queue",
            "broadcasts");
        
        // Add each missing feature section, disabled by default
        for (String feature : features) {
            // Only the enabled flag is written, as false; a feature section that already exists in
            // any shape is skipped.
            if (!config.contains("features." + feature)) {
                config.set("features." + feature + ".enabled", false);
                modified = true;
            }
        }
        
        return modified;
    }

    /**
     * Compares dotted versions part by part as integers: 1.10.0 against 1.3.0 stops at 10 > 3 and
     * returns false. When all shared parts are equal the shorter string counts as older, so 2.1 is
     * older than 2.1.0, and equal strings return false. A part that is not a number makes
     * Integer.parseInt throw NumberFormatException, which is not caught here.
     */
    private boolean isOlderVersion(String current, String target) {
        String[] currentParts = current.split("\\.");
        String[] targetParts = target.split("\\.");
        
        for (int i = 0; i < Math.min(currentParts.length, targetParts.length); i++) {
            int currentNum = Integer.parseInt(currentParts[i]);
            int targetNum = Integer.parseInt(targetParts[i]);
            
            if (currentNum < targetNum) return true;
            if (currentNum > targetNum) return false;
        }
        
        return currentParts.length < targetParts.length;
    }
}
