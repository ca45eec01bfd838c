/*
 * Decides at construction which proxy features run. Every name in a fixed list is checked against
 * its features.<name>.enabled flag and mapped to a module, and the module is stored and
 * initialized when the flag is on. Only two names get working modules; the rest get a placeholder
 * that just logs. The features map is the shared live set that the query methods read:
 * registerFeature can add to it later, and disableAllFeatures tears it down.
 */
package me.jaltarel.serverSwitchProBungee.features;

import java.util.HashMap;
import java.util.Map;

import me.jaltarel.serverSwitchProBungee.Main;

import net.md_5.bungee.config.Configuration;

public class FeatureManagerBungee {

    private final Main plugin;
    /**
     * Registered modules by feature name; a module stays here even when its initialize throws, so
     * presence means enabled and created, not running.
     */
    private final Map<String, FeatureModuleBungee> features;
    private final Map<String, Boolean> featureStatus;

    public FeatureManagerBungee(Main plugin) {
        this.plugin = plugin;
        this.features = new HashMap<>();
        this.featureStatus = new HashMap<>();
        initializeFeatures();
    }

    private void initializeFeatures() {
        Configuration config = plugin.getConfig();

        String[] allFeatures = {
            "rate-limiting", "cooldown", "anomaly-detection", "statistics",
            "audit-logs", "capacity-management", "smart-routing", "webhooks",
            "litebans-integration", "priority-queue", "broadcasts", "event-system",
            "config-migration", "direct-join-bypass", "maintenance-mode", "player-affinity",
            "geographic-routing", "fallback-chain", "scheduled-server-opens",
            "vpn-detection", "session-fingerprint", "switch-lock", "staff-alerts",
            "ip-reputation", "switch-gui", "party-sync", "reconnect-memory",
            "switch-effects", "queue-display", "web-dashboard", "discord-integration",
            "health-checks", "auto-scaling", "config-profiles", "luckperms-sync",
            "placeholderapi-hook", "redis-pubsub", "economy-hook", "heatmap",
            "churn-detection", "popularity-ranking", "export-api", "ab-routing",
            "redis-tickets", "cluster-mode", "remote-feature-flags", "audit-replay"
        };

        for (String featureName : allFeatures) {
            // A missing key counts as enabled, so a config without features.heatmap.enabled still
            // registers the heatmap stub.
            boolean enabled = config.getBoolean("features." + featureName + ".enabled", true);
            featureStatus.put(featureName, enabled);

            // Only enabled features are registered and initialized
            FeatureModuleBungee module = createFeatureModule(featureName);
            if (module != null && enabled) {
                // Stored before initialize runs, so a feature whose initialize throws is still
                // reported by isFeatureEnabled and counted as active.
                features.put(featureName, module);
                try {
                    module.initialize();
                    plugin.getLogger().info("✓ Feature loaded: " + featureName);
                } catch (Exception e) {
                    plugin.getLogger().warning("✗ Failed to load feature " + featureName + ": " + e.getMessage());
                }
            }
        }
    }

    private FeatureModuleBungee createFeatureModule(String featureName) {
        // Only rate-limiting and webhooks map to working modules; any other string, including
        // names outside the list, yields a stub named after it.
        return switch (featureName) {
            case "rate-limiting" -> new RateLimiterModuleBungee(plugin);
            case "webhooks" -> new WebhookModuleBungee(plugin);
            default -> new StubFeatureModuleBungee(plugin, featureName);
        };
    }

    public void registerFeature(String name, FeatureModuleBungee module) {
        // Unlike initializeFeatures, a missing flag here means disabled, and put replaces any
        // module already held under that name.
        if (plugin.getConfig().getBoolean("features." + name + ".enabled", false)) {
            features.put(name, module);
            try {
                module.initialize();
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to initialize feature: " + name);
            }
        }
    }

    public void disableAllFeatures() {
        // Each disable call is wrapped on its own, so one throwing module does not stop the
        // remaining ones from being disabled.
        features.values().forEach(f -> {
            try {
                f.disable();
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to disable feature: " + e.getMessage());
            }
        });
        // Emptying the map afterwards makes isFeatureEnabled false and the active count zero for
        // every name.
        features.clear();
    }

    public FeatureModuleBungee getFeature(String name) {
        return features.get(name);
    }

    public boolean isFeatureEnabled(String name) {
        // Reads the registered set rather than featureStatus, so it returns false after
        // disableAllFeatures even while the config flag is still true.
        return features.containsKey(name);
    }

    public int getActiveFeatureCount() {
        return features.size();
    }

    /**
     * Stub feature for unsupported features on BungeeCord
     */
    static class StubFeatureModuleBungee implements FeatureModuleBungee {

        private final Main plugin;
        private final String featureName;

        StubFeatureModuleBungee(Main plugin, String featureName) {
            this.plugin = plugin;
            this.featureName = featureName;
        }

        @Override
        public void initialize() {
            plugin.getLogger().info("  (Stub) Feature '" + featureName + "' registered (partial support)");
        }

        @Override
        public void disable() {
            // Stub - no cleanup needed
        }

        @Override
        public String getName() {
            // The suffix marks placeholders in any name listing, for example "heatmap (Stub)".
            return featureName + " (Stub)";
        }
    }
}
