/*
 * Picks a target server from caller-supplied metrics and can time a TCP connect to use as a
 * latency figure. Callers build RoutingMetrics with createMetrics, which leaves uptime at 100.
 * They then pass the list and a strategy to getBestServer, which drops servers under 90 percent
 * uptime and returns the name with the lowest score.
 */
package me.jaltarel.serverSwitchPro.features;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Comparator;
import java.util.List;

import me.jaltarel.serverSwitchPro.Main;

public class SmartRoutingModule implements FeatureModule {
    private final Main plugin;
    private boolean enableSmartRouting;

    public enum RoutingStrategy {
        LATENCY_BASED,
        LOAD_BASED,
        BALANCED,
        PREFERENCE_BASED
    }

    public static class RoutingMetrics {
        String serverName;
        int latencyMs;
        double loadPercentage;
        double uptime;
        int onlinePlayers;

        RoutingMetrics(String name) {
            this.serverName = name;
            this.latencyMs = 0;
            this.loadPercentage = 0.0;
            this.uptime = 100.0;
            this.onlinePlayers = 0;
        }

        /**
         * Lower is better. BALANCED divides latency by 100, so 200 ms and 30% load score 2 + 30 =
         * 32. PREFERENCE_BASED scores every server 0, so on a sequential stream the first
         * qualifying server in the list wins.
         */
        double getScore(RoutingStrategy strategy) {
            if (strategy == RoutingStrategy.LATENCY_BASED) {
                return latencyMs;
            } else if (strategy == RoutingStrategy.LOAD_BASED) {
                return loadPercentage;
            } else if (strategy == RoutingStrategy.BALANCED) {
                return (latencyMs / 100.0) + loadPercentage;
            }
            return 0;
        }
    }

    public SmartRoutingModule(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public void initialize() {
        this.enableSmartRouting = plugin.getConfig().getBoolean("features.smart-routing.enabled", true);
        plugin.getLogger().info("Smart Routing initialized");
    }

    @Override
    public void disable() {
    }

    @Override
    public String getName() {
        return "Smart Routing";
    }

    /**
     * Returns null both for an empty list and when no server reaches 90% uptime.
     */
    public String getBestServer(List<RoutingMetrics> metrics, RoutingStrategy strategy) {
        if (metrics.isEmpty()) return null;

        return metrics.stream()
                .filter(m -> m.uptime >= 90.0)  // Only servers with at least 90% uptime
                .min(Comparator.comparingDouble(m -> m.getScore(strategy)))
                .map(m -> m.serverName)
                .orElse(null);
    }

    /**
     * Times only the TCP connect, with a 5 s connect timeout. Any failure, including a timeout or
     * an unresolved host, yields 9999, so the server still sorts last under LATENCY_BASED.
     */
    public int measureLatency(String serverAddress, int port) {
        try {
            long start = System.currentTimeMillis();
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(serverAddress, port), 5000);
            socket.close();
            return (int)(System.currentTimeMillis() - start);
        } catch (Exception e) {
            return 9999;  // Unreachable indicator
        }
    }

    /**
     * uptime keeps the constructor's 100, so metrics built here always pass the uptime filter in
     * getBestServer.
     */
    public RoutingMetrics createMetrics(String serverName, int latency, double load, int players) {
        RoutingMetrics metrics = new RoutingMetrics(serverName);
        metrics.latencyMs = latency;
        metrics.loadPercentage = load;
        metrics.onlinePlayers = players;
        return metrics;
    }
}
