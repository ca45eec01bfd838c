/*
 * Immutable description of a request to move a named player to a named server, with a reason,
 * priority and creation time. The three shorter constructors all delegate to the five-argument
 * one, filling in the current time and, where not given, the reason "API Request" and priority 0.
 */
package me.jaltarel.api.model;

/**
 * Request object for programmatic server switches.
 */
public class ServerSwitchRequest {
    
    private final String playerName;
    private final String targetServer;
    private final String reason;
    private final long createdTime;
    private final int priority;
    
    public ServerSwitchRequest(String playerName, String targetServer) {
        this(playerName, targetServer, "API Request", System.currentTimeMillis(), 0);
    }
    
    public ServerSwitchRequest(String playerName, String targetServer, String reason) {
        this(playerName, targetServer, reason, System.currentTimeMillis(), 0);
    }
    
    public ServerSwitchRequest(String playerName, String targetServer, String reason, int priority) {
        this(playerName, targetServer, reason, System.currentTimeMillis(), priority);
    }
    
    /**
     * Only this constructor takes createdTime as given, so a request rebuilt through it keeps its
     * original age.
     */
    public ServerSwitchRequest(String playerName, String targetServer, String reason, long createdTime, int priority) {
        this.playerName = playerName;
        this.targetServer = targetServer;
        this.reason = reason;
        this.createdTime = createdTime;
        this.priority = priority;
    }
    
    /**
     * Get the player name.
     */
    public String getPlayerName() {
        return playerName;
    }
    
    /**
     * Get the target server.
     */
    public String getTargetServer() {
        return targetServer;
    }
    
    /**
     * Get the reason for the switch.
     */
    public String getReason() {
        return reason;
    }
    
    /**
     * Get the request creation time.
     */
    public long getCreatedTime() {
        return createdTime;
    }
    
    /**
     * Get the priority.
     */
    public int getPriority() {
        return priority;
    }
    
    /**
     * Get the request age in seconds.
     */
    public long getAgeInSeconds() {
        // Integer division truncates, so a request created 2999 ms ago reports 2 seconds; a
        // createdTime in the future gives a negative age.
        return (System.currentTimeMillis() - createdTime) / 1000;
    }
    
    @Override
    public String toString() {
        return "ServerSwitchRequest{" +
                "playerName='" + playerName + '\'' +
                ", targetServer='" + targetServer + '\'' +
                ", reason='" + reason + '\'' +
                ", priority=" + priority +
                '}';
    }
}
