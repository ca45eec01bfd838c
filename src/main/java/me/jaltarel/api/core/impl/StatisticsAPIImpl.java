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

import me.jaltarel.api.core.StatisticsAPI;
import me.jaltarel.api.model.PlayerStatistics;
import me.jaltarel.api.model.StatisticsData;
import me.jaltarel.serverSwitchPro.Main;
import me.jaltarel.serverSwitchPro.features.AnomalyDetectionModule;
import me.jaltarel.serverSwitchPro.features.AuditLogModule;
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

        // TODO: Implement actual data retrieval from statistics module

        return new StatisticsData(totalSwitches, uniquePlayers, peakPlayers, averagePlayers,
                                 serverCounts, playerCounts);
    }

    @Override
    public StatisticsData getStatisticsForDateRange(LocalDate startDate, LocalDate endDate) {
        // Aggregate statistics for the date range
        long totalSwitches = 0;
        int uniquePlayers = 0;
        int peakPlayers = 0;
        Map<String, Long> serverCounts = new HashMap<>();
        Map<String, Long> playerCounts = new HashMap<>();

        // Both endpoints are inclusive. If endDate is before startDate the loop body never runs.
        for (LocalDate date = startDate; !date.isAfter(endDate); date = date.plusDays(1)) {
            StatisticsData data = getStatisticsForDate(date);
            totalSwitches += data.getTotalSwitches();
            // uniquePlayers becomes the largest single-day count, not a distinct count across the
            // range.
            uniquePlayers = Math.max(uniquePlayers, data.getUniquePlayers());
            peakPlayers = Math.max(peakPlayers, data.getPeakPlayers());
            
            data.getServerSwitchCounts().forEach((server, count) -> 
                serverCounts.put(server, serverCounts.getOrDefault(server, 0L) + count));
            data.getPlayerSwitchCounts().forEach((player, count) -> 
                playerCounts.put(player, playerCounts.getOrDefault(player, 0L) + count));
        }

        // The +1 makes the day count inclusive. Example: a range from day 1 to day 3 gives between
        // = 2, so dayCount = 3. If endDate is exactly one day before startDate, dayCount is 0 and
        // the double division yields NaN.
        long dayCount = ChronoUnit.DAYS.between(startDate, endDate) + 1;
        double averagePlayers = (double) uniquePlayers / dayCount;

        return new StatisticsData(totalSwitches, uniquePlayers, peakPlayers, averagePlayers,
                                 serverCounts, playerCounts);
    }

    @Override
    public Optional<PlayerStatistics> getPlayerStatistics(String playerName) {
        // TODO: Implement actual data retrieval
        return Optional.empty();
    }

    @Override
    public long getTotalSwitchCount() {
        // TODO: Implement actual data retrieval
        return 0;
    }

    @Override
    public long getSwitchCountForDate(LocalDate date) {
        return getStatisticsForDate(date).getTotalSwitches();
    }

    @Override
    public Map<String, Long> getTopServersBySwitchCount(int limit) {
        // Only today's data is ranked, not all-time totals.
        StatisticsData data = getTodayStatistics();
        Map<String, Long> result = new LinkedHashMap<>();
        
        List<Map.Entry<String, Long>> entries = new ArrayList<>(data.getServerSwitchCounts().entrySet());
        entries.sort(new Comparator<Map.Entry<String, Long>>() {
            @Override
            public int compare(Map.Entry<String, Long> o1, Map.Entry<String, Long> o2) {
                // Arguments are swapped to sort in descending order of switch count. Ties keep
                // whatever order the HashMap iteration gave.
                return Long.compare(o2.getValue(), o1.getValue());
            }
        });

        int count = 0;
        for (Map.Entry<String, Long> entry : entries) {
            // A limit of 0 or less returns an empty map. The LinkedHashMap keeps the sorted order
            // in the result.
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
        StatisticsData data = getTodayStatistics();
        Map<String, Long> result = new LinkedHashMap<>();
        
        List<Map.Entry<String, Long>> entries = new ArrayList<>(data.getPlayerSwitchCounts().entrySet());
        entries.sort(new Comparator<Map.Entry<String, Long>>() {
            @Override
            public int compare(Map.Entry<String, Long> o1, Map.Entry<String, Long> o2) {
                // Descending by player switch count, with the same tie behaviour as the server
                // ranking.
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
        // TODO: Implement actual data retrieval
        return 0.0;
    }

    @Override
    public int getPeakPlayersOnline() {
        // TODO: Implement actual data retrieval
        return 0;
    }

    @Override
    public int getTotalUniquePlayers() {
        // TODO: Implement actual data retrieval
        return 0;
    }

    @Override
    public List<String> getAuditLogs(int limit) {
        if (auditLogModule == null) {
            // Returns an immutable empty list when no audit module was supplied. The other audit
            // getters do the same.
            return Collections.emptyList();
        }
        // TODO: This would need to be implemented in the AuditLogModule
        return new ArrayList<>();
    }

    @Override
    public List<String> getAuditLogsForPlayer(String playerName, int limit) {
        if (auditLogModule == null) {
            return Collections.emptyList();
        }
        // TODO: This would need to be implemented in the AuditLogModule
        return new ArrayList<>();
    }

    @Override
    public List<String> getAuditLogsForDate(LocalDate date) {
        if (auditLogModule == null) {
            return Collections.emptyList();
        }
        // TODO: This would need to be implemented in the AuditLogModule
        return new ArrayList<>();
    }

    @Override
    public boolean hasAnomaliesDetected() {
        return anomalyDetectionModule != null;
    }

    @Override
    public List<String> getRecentAnomalies(int limit) {
        if (anomalyDetectionModule == null) {
            return Collections.emptyList();
        }
        // TODO: This would need to be implemented in the AnomalyDetectionModule
        return new ArrayList<>();
    }

    @Override
    public Map<String, Integer> getCooldownStatistics() {
        Map<String, Integer> cooldowns = new HashMap<>();
        // TODO: Implement actual data retrieval from cooldown module
        return cooldowns;
    }

    @Override
    public Map<String, Object> getRateLimiterStatistics() {
        Map<String, Object> stats = new HashMap<>();
        // TODO: Implement actual rate limiter statistics
        return stats;
    }

    @Override
    public String exportStatisticsAsJSON() {
        StatisticsData data = getTodayStatistics();
        return data.toString();
    }

    @Override
    public int clearOldStatistics(int daysOld) {
        // No records are deleted via the API
        return 0;
    }

    @Override
    public Optional<Long> getLastSwitchTime(String playerName) {
        // TODO: This would need to be implemented in the StatisticsModule
        return Optional.empty();
    }
}
