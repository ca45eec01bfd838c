/*
 * Tracks when each server last reported a heartbeat and treats a server as unhealthy once that
 * report is older than the configured timeout. Names are lowercased on both write and read. The
 * concurrent map lets heartbeats and checks come from different threads.
 */
package me.jaltarel.serverSwitchPro.features.v21;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.jaltarel.serverSwitchPro.Main;
import me.jaltarel.serverSwitchPro.features.FeatureModule;

public class HealthCheckModule implements FeatureModule {
    private final Main plugin;
    private final Map<String, Long> lastHeartbeat = new ConcurrentHashMap<>();
    private int timeoutSeconds;

    public HealthCheckModule(Main plugin) { this.plugin = plugin; }

    @Override
    public void initialize() {
        timeoutSeconds = V21FeatureSupport.cfgInt(plugin, "health-checks", "timeout-seconds", 60);
        plugin.getLogger().info("Health Checks initialized");
    }

    @Override
    public void disable() { lastHeartbeat.clear(); }

    @Override
    public String getName() { return "Health Checks"; }

    public void heartbeat(String server) {
        lastHeartbeat.put(server.toLowerCase(), System.currentTimeMillis());
    }

    public boolean isHealthy(String server) {
        Long last = lastHeartbeat.get(server.toLowerCase());
        // A server that has never sent a heartbeat counts as healthy.
        if (last == null) return true;
        // With the 60-second default, a heartbeat 59,999 ms old is healthy and one 60,000 ms old
        // is not; the 1000L literal makes the product a long.
        return System.currentTimeMillis() - last < (timeoutSeconds * 1000L);
    }

    /**
     * Returns a snapshot copy of epoch-millisecond times keyed by lowercased name.
     */
    public Map<String, Long> getHeartbeats() { return new ConcurrentHashMap<>(lastHeartbeat); }
}
