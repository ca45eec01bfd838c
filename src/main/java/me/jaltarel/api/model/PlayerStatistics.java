package me.jaltarel.api.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Player statistics returned from the Statistics API.
 */
public class PlayerStatistics {
    
    private final String playerName;
    private final long totalSwitches;
    private final long firstSwitchTime;
    private final long lastSwitchTime;
    private final String mostVisitedServer;
    private final Map<String, Long> serverVisitCounts;
    private final boolean onCooldown;
    private final int cooldownRemaining;
    
    public PlayerStatistics(
            String playerName,
            long totalSwitches,
            long firstSwitchTime,
            long lastSwitchTime,
            String mostVisitedServer,
            Map<String, Long> serverVisitCounts,
            boolean onCooldown,
            int cooldownRemaining) {
        this.playerName = playerName;
        this.totalSwitches = totalSwitches;
        this.firstSwitchTime = firstSwitchTime;
        this.lastSwitchTime = lastSwitchTime;
        this.mostVisitedServer = mostVisitedServer;
        // The map is copied so later changes by the caller do not affect this object; a null map
        // throws NullPointerException.
        this.serverVisitCounts = new HashMap<>(serverVisitCounts);
        this.onCooldown = onCooldown;
        this.cooldownRemaining = cooldownRemaining;
    }
    
    /**
     * Get the player's name.
     */
    public String getPlayerName() {
        return playerName;
    }
    
    /**
     * Get the total number of server switches.
     */
    public long getTotalSwitches() {
        return totalSwitches;
    }
    
    /**
     * Get the timestamp of the first switch.
     */
    public long getFirstSwitchTime() {
        return firstSwitchTime;
    }
    
    /**
     * Get the timestamp of the last switch.
     */
    public long getLastSwitchTime() {
        return lastSwitchTime;
    }
    
    /**
     * Get the most frequently visited server.
     */
    public String getMostVisitedServer() {
        return mostVisitedServer;
    }
    
    /**
     * Get server visit counts.
     */
    public Map<String, Long> getServerVisitCounts() {
        // A fresh copy is returned on every call, so callers cannot change the stored counts.
        return new HashMap<>(serverVisitCounts);
    }
    
    /**
     * Check if player is on cooldown.
     */
    public boolean isOnCooldown() {
        return onCooldown;
    }
    
    /**
     * Get remaining cooldown time.
     */
    public int getCooldownRemaining() {
        return cooldownRemaining;
    }
    
    @Override
    public String toString() {
        // Only the name, total, most visited server and cooldown flag are printed; timestamps,
        // visit counts and remaining cooldown are omitted.
        return "PlayerStatistics{" +
                "playerName='" + playerName + '\'' +
                ", totalSwitches=" + totalSwitches +
                ", mostVisitedServer='" + mostVisitedServer + '\'' +
                ", onCooldown=" + onCooldown +
                '}';
    }
}
