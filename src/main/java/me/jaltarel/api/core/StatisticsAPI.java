package me.jaltarel.api.core;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import me.jaltarel.api.model.PlayerStatistics;
import me.jaltarel.api.model.StatisticsData;

/**
 * API for ServerSwitchPro statistics and analytics
 * Provides access to all statistical data collected by the plugin
 */
public interface StatisticsAPI {

    /**
     * Gets the current statistics for today
     * @return today's statistics
     */
    StatisticsData getTodayStatistics();

    /**
     * Gets statistics for a specific date
     * @param date the date to get statistics for
     * @return statistics for that date
     */
    StatisticsData getStatisticsForDate(LocalDate date);

    /**
     * Gets statistics for a date range
     * @param startDate the start date (inclusive)
     * @param endDate the end date (inclusive)
     * @return aggregated statistics for the date range
     */
    StatisticsData getStatisticsForDateRange(LocalDate startDate, LocalDate endDate);

    /**
     * Gets statistics for a specific player
     * @param playerName the player name
     * @return player statistics, or empty if no data found
     */
    Optional<PlayerStatistics> getPlayerStatistics(String playerName);

    /**
     * Gets the total number of server switches
     * @return the total switch count
     */
    long getTotalSwitchCount();

    /**
     * Gets the total number of server switches for a date
     * @param date the date
     * @return the switch count for that date
     */
    long getSwitchCountForDate(LocalDate date);

    /**
     * Gets the most used servers
     * @param limit maximum number of servers to return
     * @return map of server names to their switch counts
     */
    Map<String, Long> getTopServersBySwitchCount(int limit);

    /**
     * Gets players with the most server switches
     * @param limit maximum number of players to return
     * @return map of player names to their switch counts
     */
    Map<String, Long> getMostActivePlayers(int limit);

    /**
     * Gets the average number of players online
     * @return average player count
     */
    double getAveragePlayersOnline();

    /**
     * Gets the peak number of players online
     * @return peak player count
     */
    int getPeakPlayersOnline();

    /**
     * Gets the total number of unique players who used the plugin
     * @return unique player count
     */
    int getTotalUniquePlayers();

    /**
     * Gets recent audit logs
     * @param limit maximum number of logs to return
     * @return list of audit log entries
     */
    List<String> getAuditLogs(int limit);

    /**
     * Gets audit logs for a specific player
     * @param playerName the player name
     * @param limit maximum number of logs to return
     * @return list of audit log entries for that player
     */
    List<String> getAuditLogsForPlayer(String playerName, int limit);

    /**
     * Gets audit logs for a specific date
     * @param date the date
     * @return list of audit log entries for that date
     */
    List<String> getAuditLogsForDate(LocalDate date);

    /**
     * Checks if any anomalies have been detected
     * @return true if anomalies were detected
     */
    boolean hasAnomaliesDetected();

    /**
     * Gets recent anomalies
     * @param limit maximum number of anomalies to return
     * @return list of anomaly descriptions
     */
    List<String> getRecentAnomalies(int limit);

    /**
     * Gets cooldown statistics
     * @return map of player/server combinations to cooldown information
     */
    Map<String, Integer> getCooldownStatistics();

    /**
     * Gets rate limiter statistics
     * @return statistics about rate limiting enforcement
     */
    Map<String, Object> getRateLimiterStatistics();

    /**
     * Exports all statistics as JSON
     * @return JSON string containing all statistics
     */
    String exportStatisticsAsJSON();

    /**
     * Clears old statistics (for maintenance)
     * @param daysOld statistics older than this many days will be cleared
     * @return number of records deleted
     */
    int clearOldStatistics(int daysOld);

    /**
     * Gets the last switch time for a player
     * @param playerName the player name
     * @return the timestamp of the last switch, or empty if no switches found
     */
    Optional<Long> getLastSwitchTime(String playerName);
}
