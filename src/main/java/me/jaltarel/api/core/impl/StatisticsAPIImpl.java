/*
 * Answers statistics queries from the statistics, audit-log and anomaly-detection modules passed
 * in, and from the cooldown and rate-limiting features looked up per call, turning their row maps
 * into the API's model objects, maps and strings. Any of the three constructor modules may be
 * null, and each method that needs a missing one returns zeros or empty results instead.
 * getStatisticsForDate is the base for today's figures, date ranges, per-date switch counts, the
 * top-server and top-player rankings and the JSON export; getPlayerStatistics feeds
 * getLastSwitchTime, and total reads the all-time figures.
 */
package me.jaltarel.api.core.impl;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import com.google.gson.Gson;

import me.jaltarel.api.core.StatisticsAPI;
import me.jaltarel.api.model.PlayerStatistics;
import me.jaltarel.api.model.StatisticsData;
import me.jaltarel.serverSwitchPro.Main;
import me.jaltarel.serverSwitchPro.features.AnomalyDetectionModule;
import me.jaltarel.serverSwitchPro.features.AuditLogModule;
import me.jaltarel.serverSwitchPro.features.CooldownModule;
import me.jaltarel.serverSwitchPro.features.RateLimiterModule;
import me.jaltarel.serverSwitchPro.features.StatisticsModule;

/**
 * Implementation of StatisticsAPI
 */
public class StatisticsAPIImpl implements StatisticsAPI {

    private final Main plugin;
    private final StatisticsModule statisticsModule;
    private final AuditLogModule auditLogModule;
    private final AnomalyDetectionModule anomalyDetectionModule;

    public StatisticsAPIImpl(Main plugin, StatisticsModule statisticsModule,
                             AuditLogModule auditLogModule,
                             AnomalyDetectionModule anomalyDetectionModule) {
        this.plugin = plugin;
        this.statisticsModule = statisticsModule;
        this.auditLogModule = auditLogModule;
        this.anomalyDetectionModule = anomalyDetectionModule;
    }

    @Override
    public StatisticsData getTodayStatistics() {
        // LocalDate.now() takes the date in the JVM's default time zone.
        return getStatisticsForDate(LocalDate.now());
    }

    @Override
    public StatisticsData getStatisticsForDate(LocalDate date) {
        long totalSwitches = 0;
        int uniquePlayers = 0;
        int peakPlayers = 0;
        double averagePlayers = 0;

        Map<String, Long> serverCounts = new HashMap<>();
        Map<String, Long> playerCounts = new HashMap<>();

        // Switches, unique players and peak come from the statistics table (one row per server);
        // the average is unique players per server. Per-player counts come from the audit log.
        if (statisticsModule != null) {
            // Each row's values are cast to Number, so a row must carry numeric total_switches,
            // unique_players and peak_concurrent_players. Example: two servers with 10 and 20
            // unique players and peaks 8 and 12 give uniquePlayers 30, peak 12 and average 15.
            List<Map<String, Object>> rows = statisticsModule.getStatsForDate(date);
            for (Map<String, Object> row : rows) {
                long switches = ((Number) row.get("total_switches")).longValue();
                totalSwitches += switches;
                uniquePlayers += ((Number) row.get("unique_players")).intValue();
                peakPlayers = Math.max(peakPlayers, ((Number) row.get("peak_concurrent_players")).intValue());
                serverCounts.put((String) row.get("server_name"), switches);
            }
            // An empty day gives 0 rather than dividing by zero.
            averagePlayers = rows.isEmpty() ? 0 : (double) uniquePlayers / rows.size();
        }
        if (auditLogModule != null) {
            // Per-player counts come from a separate audit-log call; with both modules null the
            // result is all zeros with empty maps.
            for (Map<String, Object> row : auditLogModule.getSwitchCountsByPlayer(date)) {
                playerCounts.put((String) row.get("player_name"), ((Number) row.get("switches")).longValue());
            }
        }

        return new StatisticsData(totalSwitches, uniquePlayers, peakPlayers, averagePlayers,
                                 serverCounts, playerCounts);
    }

    @Override
    public StatisticsData getStatisticsForDateRange(LocalDate startDate, LocalDate endDate) {
        // Aggregate statistics for the date range
        long totalSwitches = 0;
        int uniquePlayers = 0;
        int peakPlayers = 0;
        double averageSum = 0;
        Map<String, Long> serverCounts = new HashMap<>();
        Map<String, Long> playerCounts = new HashMap<>();

        // Walks every day inclusively and calls getStatisticsForDate once each, so a long range
        // means one getStatsForDate and one getSwitchCountsByPlayer call per day.
        for (LocalDate date = startDate; !date.isAfter(endDate); date = date.plusDays(1)) {
            StatisticsData data = getStatisticsForDate(date);
            totalSwitches += data.getTotalSwitches();
            // Unique players and peak take the largest single-day value, while switches and the
            // per-server and per-player counts are summed. Example: days with 5 and 9 unique
            // players give 9.
            uniquePlayers = Math.max(uniquePlayers, data.getUniquePlayers());
            peakPlayers = Math.max(peakPlayers, data.getPeakPlayers());
            averageSum += data.getAveragePlayers();
            
            // Counts for the same server on different days add up: 4 on one day and 6 on the next
            // give 10.
            data.getServerSwitchCounts().forEach((server, count) -> 
                serverCounts.put(server, serverCounts.getOrDefault(server, 0L) + count));
            data.getPlayerSwitchCounts().forEach((player, count) -> 
                playerCounts.put(player, playerCounts.getOrDefault(player, 0L) + count));
        }

        // The average of the daily averages. The +1 makes the day count inclusive. Example: a range
        // from day 1 to day 3 gives between = 2, so dayCount = 3. A reversed range has no days and
        // an average of 0.
        long dayCount = ChronoUnit.DAYS.between(startDate, endDate) + 1;
        double averagePlayers = dayCount > 0 ? averageSum / dayCount : 0;

        return new StatisticsData(totalSwitches, uniquePlayers, peakPlayers, averagePlayers,
                                 serverCounts, playerCounts);
    }

    @Override
    public Optional<PlayerStatistics> getPlayerStatistics(String playerName) {
        // Built from the player's switches in the audit log; empty when none are logged.
        List<Map<String, Object>> rows = auditLogModule != null
                ? auditLogModule.getPlayerSwitchSummary(playerName) : Collections.emptyList();
        // Returning here on no rows also keeps Collections.max below from failing on an empty map.
        if (rows.isEmpty()) {
            return Optional.empty();
        }
        Map<String, Long> visits = new HashMap<>();
        long total = 0;
        // Starting at Long.MAX_VALUE and 0 lets the first row set both; first ends as the earliest
        // first_switch over all servers and last as the latest last_switch.
        long first = Long.MAX_VALUE;
        long last = 0;
        for (Map<String, Object> row : rows) {
            long count = ((Number) row.get("switches")).longValue();
            visits.put((String) row.get("target_server"), count);
            total += count;
            first = Math.min(first, ((Number) row.get("first_switch")).longValue());
            last = Math.max(last, ((Number) row.get("last_switch")).longValue());
        }
        // The server with the most switches; on a tie the winner depends on HashMap iteration
        // order.
        String mostVisited = Collections.max(visits.entrySet(), Map.Entry.comparingByValue()).getKey();
        CooldownModule cooldown = (CooldownModule) plugin.getFeatureManager().getFeature("cooldown");
        boolean onCooldown = cooldown != null && cooldown.isOnCooldown(playerName);
        // Remaining cooldown is asked for only when the player is on cooldown, and is 0 otherwise.
        return Optional.of(new PlayerStatistics(playerName, total, first, last, mostVisited, visits,
                onCooldown, onCooldown ? cooldown.getRemainingCooldown(playerName) : 0));
    }

    @Override
    public long getTotalSwitchCount() {
        // An all-time total from the statistics table, unlike getSwitchCountForDate, which covers
        // one day.
        return total("switches").longValue();
    }

    /**
     * One all-time figure from the statistics table, 0 without the statistics module.
     */
    private Number total(String key) {
        // A missing key yields 0, and the cast requires each value to be a Number; callers narrow
        // it with longValue, doubleValue or intValue.
        return statisticsModule == null ? 0 : (Number) statisticsModule.getTotals().getOrDefault(key, 0);
    }

    @Override
    public long getSwitchCountForDate(LocalDate date) {
        // Builds the whole day's StatisticsData, including the audit-log call, and keeps only the
        // switch total.
        return getStatisticsForDate(date).getTotalSwitches();
    }

    @Override
    public Map<String, Long> getTopServersBySwitchCount(int limit) {
        // Only today's per-server counts are ranked, not all-time ones.
        StatisticsData data = getTodayStatistics();
        Map<String, Long> result = new LinkedHashMap<>();
        
        List<Map.Entry<String, Long>> entries = new ArrayList<>(data.getServerSwitchCounts().entrySet());
        // Descending by count, and the LinkedHashMap keeps that order. Example: {A=5, B=9, C=7}
        // with limit 2 gives {B=9, C=7}. A limit of 0 or less gives an empty map.
        entries.sort(new Comparator<Map.Entry<String, Long>>() {
            @Override
            public int compare(Map.Entry<String, Long> o1, Map.Entry<String, Long> o2) {
                return Long.compare(o2.getValue(), o1.getValue());
            }
        });

        int count = 0;
        for (Map.Entry<String, Long> entry : entries) {
            if (count >= limit) {
                break;
            }
            result.put(entry.getKey(), entry.getValue());
            count++;
        }

        return result;
    }

    @Override
    public Map<String, Long> getMostActivePlayers(int limit) {
        // Same ranking as getTopServersBySwitchCount, over today's per-player counts from the
        // audit log, so it is empty without the audit-log module.
        StatisticsData data = getTodayStatistics();
        Map<String, Long> result = new LinkedHashMap<>();
        
        List<Map.Entry<String, Long>> entries = new ArrayList<>(data.getPlayerSwitchCounts().entrySet());
        entries.sort(new Comparator<Map.Entry<String, Long>>() {
            @Override
            public int compare(Map.Entry<String, Long> o1, Map.Entry<String, Long> o2) {
                return Long.compare(o2.getValue(), o1.getValue());
            }
        });

        int count = 0;
        for (Map.Entry<String, Long> entry : entries) {
            if (count >= limit) {
                break;
            }
            result.put(entry.getKey(), entry.getValue());
            count++;
        }

        return result;
    }

    @Override
    public double getAveragePlayersOnline() {
        // Average and peak both read all-time figures from getTotals through total, keyed
        // "average" and "peak", not today's.
        return total("average").doubleValue();
    }

    @Override
    public int getPeakPlayersOnline() {
        return total("peak").intValue();
    }

    @Override
    public int getTotalUniquePlayers() {
        // Distinct players in the audit log's switches, over all days.
        return auditLogModule == null ? 0 : auditLogModule.countSwitchPlayers();
    }

    @Override
    public List<String> getAuditLogs(int limit) {
        if (auditLogModule == null) {
            return Collections.emptyList();
        }
        // The limit goes straight to the audit-log module; the three log methods differ only in
        // which rows they fetch.
        return formatAuditLogs(auditLogModule.getRecentLogs(limit));
    }

    @Override
    public List<String> getAuditLogsForPlayer(String playerName, int limit) {
        if (auditLogModule == null) {
            return Collections.emptyList();
        }
        return formatAuditLogs(auditLogModule.getPlayerLogs(playerName, limit));
    }

    @Override
    public List<String> getAuditLogsForDate(LocalDate date) {
        if (auditLogModule == null) {
            return Collections.emptyList();
        }
        return formatAuditLogs(auditLogModule.getLogsForDate(date));
    }

    /**
     * One line per entry: time, action, player, then target server, admin and details when set.
     */
    private static List<String> formatAuditLogs(List<Map<String, Object>> rows) {
        // Example: a row with target_server Hub and no admin or details becomes "<timestamp>
        // <action_type> <player_name> -> Hub"; a missing required field prints as null.
        return rows.stream().map(r -> r.get("timestamp") + " " + r.get("action_type") + " " + r.get("player_name")
                + (r.get("target_server") != null ? " -> " + r.get("target_server") : "")
                + (r.get("admin") != null ? " by " + r.get("admin") : "")
                + (r.get("details") != null ? ": " + r.get("details") : ""))
                .collect(Collectors.toList());
    }

    @Override
    public boolean hasAnomaliesDetected() {
        // True when a player was flagged today; the save at disable also writes rows for players who
        // never were, so a row alone is no anomaly.
        return anomalyDetectionModule != null && anomalyDetectionModule.hasFlaggedAnomalies();
    }

    @Override
    public List<String> getRecentAnomalies(int limit) {
        // Without the module the result is empty whatever the limit.
        if (anomalyDetectionModule == null) {
            return Collections.emptyList();
        }
        // Today's highest scores first, as "player: score/100".
        return anomalyDetectionModule.getTopAnomalies(limit).stream()
                .map(r -> r.get("player_name") + ": " + r.get("anomaly_score") + "/100")
                .collect(Collectors.toList());
    }

    @Override
    public Map<String, Integer> getCooldownStatistics() {
        // Players now on cooldown, with the seconds left; empty while the cooldown feature is off.
        Map<String, Integer> cooldowns = new HashMap<>();
        CooldownModule cooldown = (CooldownModule) plugin.getFeatureManager().getFeature("cooldown");
        if (cooldown != null) {
            // The casts need player to be a String and remaining an Integer; a repeated player
            // keeps the last value.
            cooldown.getPlayersOnCooldown().forEach(r -> cooldowns.put((String) r.get("player"), (Integer) r.get("remaining")));
        }
        return cooldowns;
    }

    @Override
    public Map<String, Object> getRateLimiterStatistics() {
        // Each player's switches counted by the rate limiter; empty while rate limiting is off.
        Map<String, Object> stats = new HashMap<>();
        RateLimiterModule rateLimiter = (RateLimiterModule) plugin.getFeatureManager().getFeature("rate-limiting");
        if (rateLimiter != null) {
            // Values are stored as returned, without a cast, which is why this map's value type is
            // Object.
            rateLimiter.getAllRateLimits().forEach(r -> stats.put((String) r.get("player_name"), r.get("switches_today")));
        }
        return stats;
    }

    @Override
    public String exportStatisticsAsJSON() {
        // Gson serializes the StatisticsData object's fields, so the export covers today only, not
        // a range or all-time totals.
        return new Gson().toJson(getTodayStatistics());
    }

    @Override
    public int clearOldStatistics(int daysOld) {
        // What daysOld cuts off and the deleted-row count both come from the statistics module.
        return statisticsModule == null ? 0 : statisticsModule.deleteStatsOlderThan(daysOld);
    }

    @Override
    public Optional<Long> getLastSwitchTime(String playerName) {
        // Empty whenever getPlayerStatistics is empty; otherwise the latest last_switch over the
        // player's audit-log rows.
        return getPlayerStatistics(playerName).map(PlayerStatistics::getLastSwitchTime);
    }
}
