/*
 * Immutable snapshot of switch statistics: totals and player figures plus per-server and
 * per-player switch counts. Both maps are copied on construction and again by each getter, so
 * neither the caller's maps nor returned maps can change this object's counts. The timestamp is
 * taken at construction, not supplied by the caller.
 */
package me.jaltarel.api.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Statistics data returned from the Statistics API.
 */
public class StatisticsData {
    
    private final long totalSwitches;
    private final int uniquePlayers;
    private final int peakPlayers;
    private final double averagePlayers;
    private final Map<String, Long> serverSwitchCounts;
    private final Map<String, Long> playerSwitchCounts;
    private final long timestamp;
    
    public StatisticsData(
            long totalSwitches,
            int uniquePlayers,
            int peakPlayers,
            double averagePlayers,
            Map<String, Long> serverSwitchCounts,
            Map<String, Long> playerSwitchCounts) {
        this.totalSwitches = totalSwitches;
        this.uniquePlayers = uniquePlayers;
        this.peakPlayers = peakPlayers;
        this.averagePlayers = averagePlayers;
        // new HashMap on a null map throws NullPointerException, so both maps must be non-null,
        // though empty maps are fine.
        this.serverSwitchCounts = new HashMap<>(serverSwitchCounts);
        this.playerSwitchCounts = new HashMap<>(playerSwitchCounts);
        // Records when this object was built, which may differ from when the figures were
        // gathered.
        this.timestamp = System.currentTimeMillis();
    }
    
    /**
     * Get total number of server switches.
     */
    public long getTotalSwitches() {
        return totalSwitches;
    }
    
    /**
     * Get number of unique players.
     */
    public int getUniquePlayers() {
        return uniquePlayers;
    }
    
    /**
     * Get peak players.
     */
    public int getPeakPlayers() {
        return peakPlayers;
    }
    
    /**
     * Get average player count.
     */
    public double getAveragePlayers() {
        return averagePlayers;
    }
    
    /**
     * Get switches per server.
     */
    public Map<String, Long> getServerSwitchCounts() {
        return new HashMap<>(serverSwitchCounts);
    }
    
    /**
     * Get switches per player.
     */
    public Map<String, Long> getPlayerSwitchCounts() {
        return new HashMap<>(playerSwitchCounts);
    }
    
    /**
     * Get the timestamp when this data was created.
     */
    public long getTimestamp() {
        return timestamp;
    }
    
    /**
     * Get the most switched server.
     */
    public String getMostSwitchedServer() {
        // Picks the key with the highest count, so {lobby=4, survival=9} gives survival, and an
        // empty map gives "N/A". With tied counts, the winner depends on HashMap iteration order,
        // which is unspecified.
        return serverSwitchCounts.entrySet().stream()
                .max(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey)
                .orElse("N/A");
    }
    
    /**
     * Get the most active player.
     */
    public String getMostActivPlayer() {
        // Same selection over per-player counts, with the same "N/A" and tie behaviour.
        return playerSwitchCounts.entrySet().stream()
                .max(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey)
                .orElse("N/A");
    }
    
    @Override
    public String toString() {
        // Shows only how many servers have counts, not the counts themselves, and leaves out
        // player counts and the timestamp.
        return "StatisticsData{" +
                "totalSwitches=" + totalSwitches +
                ", uniquePlayers=" + uniquePlayers +
                ", peakPlayers=" + peakPlayers +
                ", averagePlayers=" + String.format("%.1f", averagePlayers) +
                ", servers=" + serverSwitchCounts.size() +
                '}';
    }
}
