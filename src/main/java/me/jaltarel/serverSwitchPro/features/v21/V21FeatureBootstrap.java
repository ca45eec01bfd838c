/*
 * Registers the feature modules listed here with the FeatureManager, pairing each config slug with
 * a module built for the plugin. Each module is constructed before registerFeatureIfEnabled runs,
 * so its constructor runs whether or not the manager keeps it. Every pairing goes through the
 * private helper, which passes only the slug and module on. The slugs and their order match
 * V21FeatureRegistry.V21_FEATURES, so a slug added to one list must be added to the other by hand.
 */
package me.jaltarel.serverSwitchPro.features.v21;

import me.jaltarel.serverSwitchPro.Main;
import me.jaltarel.serverSwitchPro.features.FeatureManager;
import me.jaltarel.serverSwitchPro.features.FeatureModule;

public final class V21FeatureBootstrap {
    /**
     * Private constructor with no body, so the class cannot be instantiated and is used only
     * through its static register method.
     */
    private V21FeatureBootstrap() {
    }

    /**
     * Calls are made top to bottom, so modules reach the manager in this order, one at a time. Any
     * exception from a module constructor stops the method, and none of the modules after it are
     * registered.
     */
    public static void register(FeatureManager manager, Main plugin) {
        register(manager, plugin, "maintenance-mode", new MaintenanceModeModule(plugin));
        register(manager, plugin, "player-affinity", new PlayerAffinityModule(plugin));
        register(manager, plugin, "geographic-routing", new GeographicRoutingModule(plugin));
        register(manager, plugin, "fallback-chain", new FallbackChainModule(plugin));
        register(manager, plugin, "scheduled-server-opens", new ScheduledServerOpensModule(plugin));
        register(manager, plugin, "vpn-detection", new VpnDetectionModule(plugin));
        register(manager, plugin, "session-fingerprint", new SessionFingerprintModule(plugin));
        register(manager, plugin, "switch-lock", new SwitchLockModule(plugin));
        register(manager, plugin, "staff-alerts", new StaffAlertModule(plugin));
        register(manager, plugin, "ip-reputation", new IpReputationModule(plugin));
        register(manager, plugin, "switch-gui", new SwitchGuiModule(plugin));
        register(manager, plugin, "party-sync", new PartySyncModule(plugin));
        register(manager, plugin, "reconnect-memory", new ReconnectMemoryModule(plugin));
        register(manager, plugin, "switch-effects", new SwitchEffectsModule(plugin));
        register(manager, plugin, "queue-display", new QueueDisplayModule(plugin));
        register(manager, plugin, "web-dashboard", new WebDashboardModule(plugin));
        register(manager, plugin, "discord-integration", new DiscordIntegrationModule(plugin));
        register(manager, plugin, "health-checks", new HealthCheckModule(plugin));
        register(manager, plugin, "auto-scaling", new AutoScalingModule(plugin));
        register(manager, plugin, "config-profiles", new ConfigProfilesModule(plugin));
        register(manager, plugin, "luckperms-sync", new LuckPermsSyncModule(plugin));
        register(manager, plugin, "placeholderapi-hook", new PlaceholderApiModule(plugin));
        register(manager, plugin, "redis-pubsub", new RedisPubSubModule(plugin));
        register(manager, plugin, "economy-hook", new EconomyHookModule(plugin));
        register(manager, plugin, "heatmap", new HeatmapModule(plugin));
        register(manager, plugin, "churn-detection", new ChurnDetectionModule(plugin));
        register(manager, plugin, "popularity-ranking", new PopularityRankingModule(plugin));
        register(manager, plugin, "export-api", new ExportApiModule(plugin));
        register(manager, plugin, "ab-routing", new AbRoutingModule(plugin));
        register(manager, plugin, "redis-tickets", new RedisTicketModule(plugin));
        register(manager, plugin, "cluster-mode", new ClusterModeModule(plugin));
        register(manager, plugin, "remote-feature-flags", new RemoteFeatureFlagsModule(plugin));
        register(manager, plugin, "audit-replay", new AuditReplayModule(plugin));
    }

    /**
     * Hands the slug and module to the manager, which decides from its own state whether the
     * module is kept.
     */
    private static void register(FeatureManager manager, Main plugin, String slug, FeatureModule module) {
        manager.registerFeatureIfEnabled(slug, module);
    }
}
