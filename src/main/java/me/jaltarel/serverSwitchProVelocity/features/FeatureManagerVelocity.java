/*
 * Builds the proxy's set of feature modules when it is constructed and answers lookups on that
 * set. The constructor runs initializeFeatures, which reads features.<name>.enabled for each name
 * in a fixed list, records the flag in featureStatus, asks createFeatureModule for an instance
 * and, for enabled names, stores it and initializes it. Only two names get real modules; every
 * other name gets the nested stub, which only logs. The features map is the state behind
 * getFeature, isFeatureEnabled, getActiveFeatureCount and disableAllFeatures, and registerFeature
 * can add to it later.
 */
package me.jaltarel.serverSwitchProVelocity.features;

import com.velocitypowered.api.proxy.ProxyServer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.jaltarel.serverSwitchProVelocity.RateLimiterModuleVelocity;
import me.jaltarel.serverSwitchProVelocity.ServerSwitchVelocity;
import me.jaltarel.serverSwitchProVelocity.SimpleYamlConfig;

import org.slf4j.Logger;

/**
 * Feature Manager for Velocity
 * Loads and manages all feature modules based on configuration
 */
public class FeatureManagerVelocity {
    private final ServerSwitchVelocity plugin;
    private final Logger logger;
    /**
     * Holds only modules whose flag was on; a module is put here before its initialize runs, so it
     * stays listed even when initialize throws.
     */
    private final Map<String, FeatureModuleVelocity> features;
    /**
     * Records the config flag for every name in the list, enabled or not, so it can hold names
     * that are absent from features.
     */
    private final Map<String, Boolean> featureStatus;
    private ProxyServer proxyServer;

    public FeatureManagerVelocity(final ServerSwitchVelocity plugin, final Logger logger) {
        this.plugin = plugin;
        this.logger = logger;
        // Concurrent maps let reads and writes from different threads proceed without external
        // locking.
        this.features = new ConcurrentHashMap<>();
        this.featureStatus = new ConcurrentHashMap<>();
        // Runs last so that plugin and logger are already set when initializeFeatures uses them.
        initializeFeatures();
    }

    /**
     * Initialize all available features
     */
    private void initializeFeatures() {
        SimpleYamlConfig config = plugin.getConfig();
        // With no config nothing is loaded, so both maps stay empty and getActiveFeatureCount
        // returns 0.
        if (config == null) {
            logger.warn("⚠ Configuration is null - features will not initialize");
            return;
        }

        String[] allFeatures = {
                "rate-limiting",
                "cooldown",
                "anomaly-detection",
                "statistics",
                "audit-logs",
                "capacity-management",
                "smart-routing",
                "webhooks",
                "litebans-integration",
                "priority-queue",
                "broadcasts",
                "event-system",
                "config-migration",
                "direct-join-bypass",
                "maintenance-mode",
                "player-affinity",
                "geographic-routing",
                "fallback-chain",
                "scheduled-server-opens",
                "vpn-detection",
                "session-fingerprint",
                "switch-lock",
                "staff-alerts",
                "ip-reputation",
                "switch-gui",
                "party-sync",
                "reconnect-memory",
                "switch-effects",
                "queue-display",
                "web-dashboard",
                "discord-integration",
                "health-checks",
                "auto-scaling",
                "config-profiles",
                "luckperms-sync",
                "placeholderapi-hook",
                "redis-pubsub",
                "economy-hook",
                "heatmap",
                "churn-detection",
                "popularity-ranking",
                "export-api",
                "ab-routing",
                "redis-tickets",
                "cluster-mode",
                "remote-feature-flags",
                "audit-replay"
        };

        for (String featureName : allFeatures) {
            // A missing key defaults to true, so a feature is on unless the config sets it false;
            // registerFeature uses the opposite default.
            boolean enabled = config.getBoolean(true, new String[]{"features", featureName, "enabled"});
            featureStatus.put(featureName, enabled);
            // A module is created even for disabled names and then dropped.
            FeatureModuleVelocity module = createFeatureModule(featureName);
            if (module != null && enabled) {
                features.put(featureName, module);
                // A failing initialize is logged and the loop moves on to the next name; the
                // module remains in features.
                try {
                    module.initialize();
                    logger.info("✓ Feature loaded: " + featureName);
                } catch (Exception e) {
                    logger.warn("✗ Failed to load feature " + featureName + ": " + e.getMessage());
                }
            }
        }

        logger.info("FeatureManager initialized for Velocity with " + features.size() + " active features");
    }

    /**
     * Create a feature module instance
     */
    private FeatureModuleVelocity createFeatureModule(final String featureName) {
        // Maps "rate-limiting" and "webhooks" to concrete modules; any other string, including an
        // unknown one, gets a stub named after it.
        switch (featureName) {
            case "rate-limiting":
                return new RateLimiterModuleVelocity(plugin, logger);
            case "webhooks":
                return new WebhookModuleVelocity(plugin);
            default:
                return new StubFeatureModuleVelocity(logger, featureName);
        }
    }

    /**
     * Register a feature module
     */
    public void registerFeature(final String name, final FeatureModuleVelocity module) {
        SimpleYamlConfig config = plugin.getConfig();
        // Unlike startup, a missing flag means disabled here. A module registered under an
        // existing name replaces the old entry without calling its disable, and an exception from
        // initialize reaches the caller.
        boolean enabled = config.getBoolean(false, new String[]{"features", name, "enabled"});
        if (enabled) {
            features.put(name, module);
            module.initialize();
            logger.info("✓ Feature loaded: " + name);
        } else {
            logger.info("✗ Feature disabled in config: " + name);
        }
    }

    /**
     * Disable all features
     */
    public void disableAllFeatures() {
        // Each disable runs in its own try so one failure does not stop the rest; the map is not
        // cleared, so getFeature and isFeatureEnabled still report the modules afterwards.
        features.values().forEach(f -> {
            try {
                f.disable();
            } catch (Exception e) {
                logger.warn("Failed to disable feature: " + e.getMessage());
            }
        });
        logger.info("All features disabled.");
    }

    /**
     * Get a specific feature
     */
    public FeatureModuleVelocity getFeature(final String name) {
        return features.get(name);
    }

    /**
     * Check if a feature is enabled
     */
    public boolean isFeatureEnabled(final String name) {
        // True only for names stored in features, which is not the same as the config flag in
        // featureStatus: an enabled name whose initialize failed still counts.
        return features.containsKey(name);
    }

    /**
     * Get count of active features
     */
    public int getActiveFeatureCount() {
        return features.size();
    }

    /**
     * Simple stub implementation for unmapped features
     */
    static class StubFeatureModuleVelocity implements FeatureModuleVelocity {
        private final Logger logger;
        private final String featureName;

        StubFeatureModuleVelocity(final Logger logger, final String featureName) {
            this.logger = logger;
            this.featureName = featureName;
        }

        @Override
        public void initialize() {
            logger.info("  (Stub) Feature '" + featureName + "' registered (partial support)");
        }

        @Override
        public void disable() {
            // No-op
        }

        @Override
        public String getName() {
            // The suffix lets callers of getName tell a stub apart from a real module.
            return featureName + " (Stub)";
        }
    }
}
