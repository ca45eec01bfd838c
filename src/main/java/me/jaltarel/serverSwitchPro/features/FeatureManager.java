package me.jaltarel.serverSwitchPro.features;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import me.jaltarel.serverSwitchPro.Main;
import me.jaltarel.serverSwitchPro.features.v21.V21FeatureBootstrap;
import me.jaltarel.serverSwitchPro.features.v21.V21FeatureRegistry;

/**
 * Manages the lifecycle of all enabled features in ServerSwitch Pro.
 * Handles registration, initialization, disabling, and reloading of feature
 * modules.
 * Provides methods to query feature status and enable/disable features at
 * runtime.
 */
public class FeatureManager {
    private final Main plugin;
    private final Map<String, FeatureModule> features;
    /**
     * All known feature keys that can appear in config.yml under "features.".
     */
    private static final Set<String> KNOWN_FEATURES;

    static {
        // Insertion order is kept, so getFeatureNames lists the built-in keys first and then the
        // V21 keys. Duplicate names collapse into one entry.
        Set<String> features = new LinkedHashSet<>(Arrays.asList(
                "rate-limiting",
                "anomaly-detection",
                "statistics",
                "audit-logs",
                "cooldown",
                "capacity-management",
                "smart-routing",
                "webhooks",
                "litebans-integration",
                "priority-queue",
                "broadcasts",
                "config-migration",
                "event-system",
                "direct-join-bypass"));
        features.addAll(V21FeatureRegistry.V21_FEATURES);
        KNOWN_FEATURES = Collections.unmodifiableSet(features);
    }

    public FeatureManager(Main plugin) {
        this.plugin = plugin;
        // Modules are stored only when their feature is enabled, so key presence is what
        // isFeatureEnabled reports.
        this.features = new java.util.HashMap<>();
        initializeFeatures();
    }

    /**
     * Initialize all features based on configuration.
     * (Only features explicitly enabled in config will be activated)
     */
    private void initializeFeatures() {

        // Every module is constructed even when its feature is off. A disabled one is dropped
        // right away without initialize() being called.
        registerFeatureIfEnabled("rate-limiting", new RateLimiterModule(plugin));

        registerFeatureIfEnabled("anomaly-detection", new AnomalyDetectionModule(plugin));

        registerFeatureIfEnabled("statistics", new StatisticsModule(plugin));

        registerFeatureIfEnabled("audit-logs", new AuditLogModule(plugin));

        registerFeatureIfEnabled("cooldown", new CooldownModule(plugin));

        registerFeatureIfEnabled("capacity-management", new CapacityManagementModule(plugin));

        registerFeatureIfEnabled("smart-routing", new SmartRoutingModule(plugin));

        registerFeatureIfEnabled("webhooks", new WebhookModule(plugin));

        registerFeatureIfEnabled("litebans-integration", new LiteBansIntegrationModule(plugin));

        registerFeatureIfEnabled("priority-queue", new PriorityQueueModule(plugin));

        registerFeatureIfEnabled("broadcasts", new BroadcastModule(plugin));

        registerFeatureIfEnabled("config-migration", new ConfigMigrationModule(plugin));

        registerFeatureIfEnabled("event-system", new EventSystemModule(plugin));

        registerFeatureIfEnabled("direct-join-bypass", new DirectJoinBypassModule(plugin));

        V21FeatureBootstrap.register(this, plugin);
    }

    /**
     * Registers a feature module into the manager and initializes it if enabled in config.
     */
    public void registerFeatureIfEnabled(String name, FeatureModule module) {
        // A missing "features.<name>.enabled" key counts as disabled. The module is stored before
        // initialize(), so if initialize() throws, the entry stays in the map.
        if (plugin.getConfig().getBoolean("features." + name + ".enabled", false)) {
            features.put(name, module);
            module.initialize();
            plugin.getLogger().info("Feature loaded: " + name);
        }
    }

    /**
     * Registers a feature if enabled in configuration.
     *
     * @param name the feature name
     * @param module the feature module to register
     */
    public void registerFeature(String name, FeatureModule module) {
        // The same config gate applies, so a module whose feature is off is not registered.
        registerFeatureIfEnabled(name, module);
    }

    /**
     * Disables and clears all active features.
     */
    public void disableAllFeatures() {
        // HashMap iteration order is unspecified, so modules are disabled in no fixed order.
        features.values().forEach(FeatureModule::disable);
        features.clear();
        plugin.getLogger().info("All features disabled.");
    }

    /**
     * Reloads all features (disables them, reloads the config, then initializes them again)
     */
    public void reloadAllFeatures() {
        // Order matters: old modules are disabled and removed before new instances are created and
        // registered under the same keys.
        disableAllFeatures();
        plugin.reloadConfig();
        initializeFeatures();
    }

    public FeatureModule getFeature(String name) {
        return features.get(name);
    }

    /**
     * Checks if a feature is currently active.
     *
     * @param name the feature name
     * @return true if the feature is active
     */
    public boolean isFeatureEnabled(String name) {
        // Reports only what is loaded now, not the config value. A key that is valid but off
        // returns false.
        return features.containsKey(name);
    }

    /**
     * Get the status of all known features.
     *
     * @return a map of feature names to their active status
     */
    public Map<String, Boolean> getFeatureStatus() {
        // Covers every known key, including features that are off. A HashMap does not keep the
        // order of KNOWN_FEATURES.
        Map<String, Boolean> status = new HashMap<>();
        for (String feature : KNOWN_FEATURES) {
            status.put(feature, isFeatureEnabled(feature));
        }
        return status;
    }

    /**
     * Checks if a feature key is known/valid.
     */
    public boolean isValidFeature(String name) {
        return KNOWN_FEATURES.contains(name);
    }

    /**
     * Toggles a feature at runtime. Disabling takes effect immediately; enabling
     * only logs the new state and requires a reload. Nothing is written to config.yml.
     */
    public boolean toggleFeature(String name) {
        if (!isValidFeature(name)) return false;

        boolean currentlyEnabled = isFeatureEnabled(name);
        boolean newState = !currentlyEnabled;

        // Enabling creates and starts no module, so isFeatureEnabled stays false and a second
        // toggle again returns true.
        if (newState) {
            // Enable
            plugin.getLogger().info("Feature " + name + " toggled to " + newState + ". Please reload to apply changes fully.");
        } else {
            // Disable
            FeatureModule module = features.remove(name);
            if (module != null) {
                module.disable();
            }
        }

        return newState;
    }

    public int getActiveFeatureCount() {
        return features.size();
    }

    public Set<String> getFeatureNames() {
        return KNOWN_FEATURES;
    }
}
