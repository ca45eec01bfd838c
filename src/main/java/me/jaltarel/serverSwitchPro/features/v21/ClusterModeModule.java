package me.jaltarel.serverSwitchPro.features.v21;

import me.jaltarel.serverSwitchPro.Main;
import me.jaltarel.serverSwitchPro.features.FeatureModule;

/**
 * Cluster Mode: holds the configured cluster id used to namespace keys.
 */
public class ClusterModeModule implements FeatureModule {
    private final Main plugin;
    private String clusterId;

    public ClusterModeModule(Main plugin) { this.plugin = plugin; }

    @Override
    public void initialize() {
        clusterId = V21FeatureSupport.cfg(plugin, "cluster-mode", "cluster-id", "default");
        plugin.getLogger().info("Cluster Mode active: " + clusterId);
    }

    @Override
    public void disable() {}

    @Override
    public String getName() { return "Cluster Mode"; }

    public String getClusterId() { return clusterId; }

    /** Namespaces cache keys per cluster so nodes don't cross-contaminate. */
    public String ticketKey(String playerName) {
        return clusterId + ":ticket:" + playerName.toLowerCase();
    }
}
