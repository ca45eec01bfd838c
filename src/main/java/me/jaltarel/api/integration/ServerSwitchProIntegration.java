/*
 * Wraps a shared ServerSwitchProAPIHelper with example operations: rate-limited and batch player
 * switching, least-loaded server selection, report and health snapshots, threshold-driven suspend
 * and resume of a fixed pair of feature names, and a per-feature circuit breaker. Most reads go
 * through the helper's withFeatures, withStatistics and withServerSwitch callbacks, so results are
 * collected into local builders, maps or holders that the callbacks fill. Besides the helper, the
 * instance keeps a two-thread scheduled executor for monitoring and a map of each player's last
 * allowed switch time. initialize reports an IllegalStateException from helper.init as false, and
 * shutdown stops the executor, after which no new monitoring can be scheduled.
 */
package me.jaltarel.api.integration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import me.jaltarel.api.model.FeatureStatus;
import me.jaltarel.api.model.ServerInfo;
import me.jaltarel.api.model.StatisticsData;
import me.jaltarel.api.util.ServerSwitchProAPIHelper;

import org.bukkit.Bukkit;

/**
 * Complete Integration Example for ServerSwitchPro API
 * 
 * This example demonstrates a full-featured plugin integration with:
 * - Player switching with cooldown management
 * - Server load balancing
 * - Statistics monitoring
 * - Feature toggling based on metrics
 * - Error handling and validation
 */
public class ServerSwitchProIntegration {

    private final ServerSwitchProAPIHelper helper = ServerSwitchProAPIHelper.getInstance();
    /**
     * Two worker threads serve every task that startFeatureMonitoring schedules; each call adds
     * another repeating task rather than replacing an earlier one.
     */
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);
    /**
     * Maps a player name to the epoch millis of that player's last allowed switch; a
     * ConcurrentHashMap lets the map itself be read and written from several threads.
     */
    private final Map<String, Long> lastSwitchTimes = new ConcurrentHashMap<>();

    /**
     * Initialize the integration with ServerSwitchPro.
     */
    public boolean initialize() {
        try {
            // Only IllegalStateException is turned into false; any other exception from init
            // propagates to the caller.
            helper.init();
            return true;
        } catch (IllegalStateException e) {
            System.err.println("Failed to initialize API: " + e.getMessage());
            return false;
        }
    }

    /**
     * Example: Start monitoring features and statistics.
     */
    public void startFeatureMonitoring(long intervalSeconds) {
        if (!helper.isAvailable()) {
            System.err.println("API not available");
            return;
        }

        // The first run comes one interval after scheduling, then every interval. A non-positive
        // interval makes scheduleAtFixedRate throw IllegalArgumentException, a call after shutdown
        // is rejected by the executor, and a run that throws cancels all later runs of this task.
        executor.scheduleAtFixedRate(() -> {
            helper.withFeatures(features -> {
                List<String> suspended = features.getSuspendedFeatures();

                if (!suspended.isEmpty()) {
                    System.out.println("[Monitor] Suspended features: " + suspended);
                }

                List<FeatureStatus> statuses = features.getAllFeatureStatuses();

                for (FeatureStatus status : statuses) {
                    if (status.isSuspended()) {
                        System.out.println("[Monitor] " + status.getFeatureName() + " is SUSPENDED");
                    }
                }
            });
        }, intervalSeconds, intervalSeconds, TimeUnit.SECONDS);
    }

    /**
     * Example: Cooldown check for player switches; records the time when allowed.
     * 
     * @param playerName       The player to switch
     * @param minimumIntervalMs Minimum time between switches for this player
     * @return Whether the switch is allowed
     */
    public boolean canSwitchPlayer(String playerName, long minimumIntervalMs) {
        long now = System.currentTimeMillis();
        // A player with no entry defaults to 0, so the gap equals the current epoch time and the
        // first check passes for any realistic interval.
        long lastSwitch = lastSwitchTimes.getOrDefault(playerName, 0L);

        // Example with 5000 ms: last switch at 10000 and now 13000 gives 3000 < 5000, so it is
        // refused; now 15000 gives 5000, which is not less, so it is allowed and 15000 becomes the
        // new last time.
        if (now - lastSwitch < minimumIntervalMs) {
            return false; // Too soon
        }

        // The time is stored here, before any switch is attempted, so switchPlayerWithRateLimit
        // starts the cooldown even when the switch itself then returns false.
        lastSwitchTimes.put(playerName, now);
        return true;
    }

    /**
     * Example: Smart player switching with validation.
     */
    public boolean switchPlayerWithRateLimit(String playerName, String serverName, long minimumIntervalMs) {
        if (!canSwitchPlayer(playerName, minimumIntervalMs)) {
            System.err.println("Rate limit exceeded for " + playerName);
            return false;
        }

        return helper.switchPlayerSafely(playerName, serverName);
    }

    /**
     * Example: Automatic feature suspension based on metrics.
     */
    public void suspendFeaturesIfNeeded(int peakPlayerThreshold) {
        helper.withStatistics(stats -> {
            // This compares today's peak, while resumeFeaturesIfNormal compares the players online
            // now, which can fall below the peak later the same day.
            int peakPlayers = stats.getTodayStatistics().getPeakPlayers();

            // Strict comparison: with a threshold of 100, a peak of 100 suspends nothing and 101
            // suspends.
            if (peakPlayers > peakPlayerThreshold) {
                System.out.println(
                        "[Auto] Peak players (" + peakPlayers + ") exceeded threshold. Suspending features...");

                // Suspend non-critical features
                helper.withFeatures(features -> {
                    // The same two names are resumed by resumeFeaturesIfNormal, so the two lists
                    // must be kept in step.
                    List<String> toSuspend = Arrays.asList("anomaly-detection", "webhooks");

                    for (String feature : toSuspend) {
                        helper.suspendFeatureSafely(feature);
                    }
                });
            }
        });
    }

    /**
     * Example: Resume features if metrics normalize.
     */
    public void resumeFeaturesIfNormal(int normalPlayerThreshold) {
        helper.withStatistics(stats -> {
            // The count comes from Bukkit's live online players, not from the stats object; with a
            // threshold of 50, 30 online resumes and 50 does not.
            int currentPlayers = Bukkit.getOnlinePlayers().size();

            if (currentPlayers < normalPlayerThreshold) {
                System.out.println("[Auto] Player count normalized. Resuming features...");

                helper.withFeatures(features -> {
                    List<String> toResume = Arrays.asList("anomaly-detection", "webhooks");

                    for (String feature : toResume) {
                        helper.resumeFeatureSafely(feature);
                    }
                });
            }
        });
    }

    /**
     * Example: Generate statistics report.
     */
    public String getStatisticsReport() {
        StringBuilder report = new StringBuilder();

        // The builder is appended to only inside the callback, so the returned string holds
        // whatever the callback wrote before withStatistics returned, and is empty if it wrote
        // nothing.
        helper.withStatistics(stats -> {
            StatisticsData data = stats.getTodayStatistics();

            report.append("=== ServerSwitchPro Statistics Report ===\n");
            report.append("Total Switches: ").append(data.getTotalSwitches()).append("\n");
            report.append("Unique Players: ").append(data.getUniquePlayers()).append("\n");
            report.append("Peak Players: ").append(data.getPeakPlayers()).append("\n");
            report.append("Average Players: ").append(String.format("%.1f", data.getAveragePlayers())).append("\n");

            if (stats.hasAnomaliesDetected()) {
                report.append("\n⚠ ANOMALIES DETECTED:\n");
                List<String> anomalies = stats.getRecentAnomalies(5);
                for (String anomaly : anomalies) {
                    report.append("  • ").append(anomaly).append("\n");
                }
            }
        });

        return report.toString();
    }

    /**
     * Example: Check feature health.
     */
    public Map<String, String> getFeatureHealthStatus() {
        Map<String, String> health = new ConcurrentHashMap<>();

        helper.withFeatures(features -> {
            for (FeatureStatus status : features.getAllFeatureStatuses()) {
                // Disabled is checked first, so a feature that is both disabled and suspended
                // reports DISABLED; this mirrors FeatureStatus.getStatusDescription except that
                // the active case is named HEALTHY. A repeated feature name keeps the last status
                // seen.
                if (!status.isEnabled()) {
                    health.put(status.getFeatureName(), "DISABLED");
                } else if (status.isSuspended()) {
                    health.put(status.getFeatureName(), "SUSPENDED");
                } else {
                    health.put(status.getFeatureName(), "HEALTHY");
                }
            }
        });

        return health;
    }

    /**
     * Example: Emergency lockdown - suspend all non-critical features.
     */
    public void emergencyLockdown() {
        System.err.println("[EMERGENCY] Activating emergency lockdown mode!");

        List<String> nonCritical = Arrays.asList("webhooks", "broadcasts", "anomaly-detection");

        // Each name is printed after its suspend call whatever that call returns, in list order.
        helper.withFeatures(features -> {
            for (String feature : nonCritical) {
                helper.suspendFeatureSafely(feature);
                System.err.println("[EMERGENCY] Suspended: " + feature);
            }
        });
    }

    /**
     * Example: Get server capacity information.
     */
    public Map<String, Double> getServerCapacities() {
        Map<String, Double> capacities = new ConcurrentHashMap<>();

        helper.withServerSwitch(ss -> {
            ss.getAllServers().forEach(server -> {
                // ConcurrentHashMap rejects null keys, so a server with a null name throws
                // NullPointerException; servers sharing a name keep the last capacity seen.
                capacities.put(server.getServerName(), server.getCapacityPercentage());
            });
        });

        return capacities;
    }

    /**
     * Example: Find and switch to least-loaded server.
     */
    public Optional<String> findAndSwitchToLeastLoaded(String playerName) {
        // The one-element array lets the lambda set the result, since a captured local must be
        // effectively final; it stays empty when no server qualifies or the switch fails.
        Optional<String>[] result = new Optional[] { Optional.empty() };

        helper.withServerSwitch(ss -> {
            // hasSpace already requires online and playerCount below maxPlayers; among those, the
            // lowest capacity percentage wins, so servers at 40.0 and 75.5 pick the 40.0 one. Only
            // that one server is tried, and if its switch fails no other is attempted.
            ss.getAllServers().stream()
                    .filter(s -> s.isOnline() && s.hasSpace())
                    .min(Comparator.comparingDouble(ServerInfo::getCapacityPercentage))
                    .ifPresent(server -> {
                        if (helper.switchPlayerSafely(playerName, server.getServerName())) {
                            result[0] = Optional.of(server.getServerName());
                        }
                    });
        });

        return result[0];
    }

    /**
     * Example: Cleanup and shutdown.
     */
    public void shutdown() {
        executor.shutdown();
        try {
            // Waits up to ten seconds for running monitor tasks, then interrupts them with
            // shutdownNow.
            if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            // Restores the interrupt flag that catching InterruptedException cleared, so callers
            // can still see it.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Batch switch multiple players.
     * 
     * @param playerNames  List of players to switch
     * @param targetServer Destination server
     * @return Number of successful switches
     */
    public int batchSwitchPlayers(List<String> playerNames, String targetServer) {
        int successful = 0;

        // Switches run one after another in list order; an empty list returns 0.
        for (String playerName : playerNames) {
            if (helper.switchPlayerSafely(playerName, targetServer)) {
                successful++;
            }
        }

        return successful;
    }

    /**
     * Batch suspend multiple features.
     */
    public List<String> batchSuspendFeatures(List<String> featureNames) {
        List<String> successful = new ArrayList<>();

        // The returned list keeps input order and holds only names whose suspend call returned
        // true; a name listed twice appears once per success.
        for (String feature : featureNames) {
            if (helper.suspendFeatureSafely(feature)) {
                successful.add(feature);
            }
        }

        return successful;
    }

    /**
     * Batch resume multiple features.
     */
    public List<String> batchResumeFeatures(List<String> featureNames) {
        List<String> successful = new ArrayList<>();

        // Same rules as batchSuspendFeatures, counting resume calls that returned true.
        for (String feature : featureNames) {
            if (helper.resumeFeatureSafely(feature)) {
                successful.add(feature);
            }
        }

        return successful;
    }

    /**
     * Example: Circuit breaker pattern for feature control.
     */
    public static class FeatureCircuitBreaker {
        /**
         * Counts failures for one feature and suspends it through the helper once the count
         * reaches failureThreshold; close resumes it and resets the count.
         */
        private final String featureName;
        private final ServerSwitchProAPIHelper helper;
        /**
         * volatile so that isOpen on another thread sees the latest value.
         */
        private volatile boolean open = false;
        private int failureCount = 0;
        private final int failureThreshold;

        public FeatureCircuitBreaker(String featureName, ServerSwitchProAPIHelper helper, int failureThreshold) {
            this.featureName = featureName;
            this.helper = helper;
            this.failureThreshold = failureThreshold;
        }

        public void recordFailure() {
            failureCount++;
            // With a threshold of 3, the third failure opens the breaker; a threshold of 0 or less
            // opens it on the first. Failures while already open keep counting, but open does
            // nothing more.
            if (failureCount >= failureThreshold) {
                open();
            }
        }

        public void open() {
            // The guard makes repeated opens suspend the feature only once.
            if (!open) {
                open = true;
                helper.suspendFeatureSafely(featureName);
                System.err.println("[Circuit Breaker] Opened for: " + featureName);
            }
        }

        public void close() {
            // Only an open breaker resets; calling close while closed leaves earlier failures
            // counted toward the next open.
            if (open) {
                open = false;
                failureCount = 0;
                helper.resumeFeatureSafely(featureName);
                System.out.println("[Circuit Breaker] Closed for: " + featureName);
            }
        }

        public boolean isOpen() {
            return open;
        }
    }
}
