package me.jaltarel.api;

import me.jaltarel.api.core.FeatureControlAPI;
import me.jaltarel.api.core.ServerSwitchAPI;
import me.jaltarel.api.core.StatisticsAPI;

import org.bukkit.plugin.Plugin;

/**
 * Main API Entry point for ServerSwitchPro
 * Provides access to all core APIs: Feature Control, Server Switching, and Statistics
 *
 * This API can be used by other plugins to interact with ServerSwitchPro's features.
 *
 * Example usage:
 * <pre>
 * ServerSwitchProAPI api = ServerSwitchProAPI.getInstance();
 * if (api.isEnabled()) {
 *     api.getFeatureControl().suspendFeature("ai-server-routing");
 *     api.getServerSwitch().switchPlayer("PlayerName", "Hub");
 *     api.getStatistics().getTodayStatistics();
 * }
 * </pre>
 */
public class ServerSwitchProAPI {

    /**
     * Holds the first instance built by initialize; null until then, and getInstance returns it as
     * is.
     */
    private static ServerSwitchProAPI instance;
    private final FeatureControlAPI featureControl;
    private final ServerSwitchAPI serverSwitch;
    private final StatisticsAPI statistics;
    private final Plugin plugin;
    /**
     * Only the constructor writes this flag, and it sets it to true, so isEnabled depends on the
     * plugin state.
     */
    private boolean enabled = false;

    private ServerSwitchProAPI(Plugin plugin, FeatureControlAPI featureControl,
                               ServerSwitchAPI serverSwitch, StatisticsAPI statistics) {
        this.plugin = plugin;
        this.featureControl = featureControl;
        this.serverSwitch = serverSwitch;
        this.statistics = statistics;
        this.enabled = true;
    }

    /**
     * Gets the singleton instance of the API
     * @return the API instance, or null if not initialized
     */
    public static ServerSwitchProAPI getInstance() {
        return instance;
    }

    /**
     * Initializes the API instance. Should only be called by the plugin.
     * @param plugin the plugin instance
     * @param featureControl the feature control API
     * @param serverSwitch the server switch API
     * @param statistics the statistics API
     */
    public static void initialize(Plugin plugin, FeatureControlAPI featureControl,
                                   ServerSwitchAPI serverSwitch, StatisticsAPI statistics) {
        // Only the first call creates the instance. Later calls are ignored without error, even if
        // they pass different components.
        if (instance == null) {
            instance = new ServerSwitchProAPI(plugin, featureControl, serverSwitch, statistics);
        }
    }

    /**
     * Checks if the API is enabled and ready to use
     * @return true if the API is ready
     */
    public boolean isEnabled() {
        // The instance stays reachable after the plugin is disabled, so callers must check this
        // rather than test getInstance for null.
        return enabled && plugin != null && plugin.isEnabled();
    }

    /**
     * Gets the feature control API
     * @return the feature control interface
     */
    public FeatureControlAPI getFeatureControl() {
        return featureControl;
    }

    /**
     * Gets the server switch API
     * @return the server switch interface
     */
    public ServerSwitchAPI getServerSwitch() {
        return serverSwitch;
    }

    /**
     * Gets the statistics API
     * @return the statistics interface
     */
    public StatisticsAPI getStatistics() {
        return statistics;
    }

    /**
     * Gets the plugin instance
     * @return the plugin
     */
    public Plugin getPlugin() {
        return plugin;
    }

    /**
     * Gets the API version
     * @return version string
     */
    public String getAPIVersion() {
        // This is the API contract version. It is separate from the plugin version reported by
        // getPluginVersion.
        return "1.0.0";
    }

    /**
     * Gets the plugin version
     * @return version string from plugin
     */
    public String getPluginVersion() {
        // Returns "Unknown" instead of throwing when no plugin was supplied at initialization.
        return plugin != null ? plugin.getDescription().getVersion() : "Unknown";
    }
}
