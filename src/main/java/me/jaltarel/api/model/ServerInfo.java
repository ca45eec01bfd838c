package me.jaltarel.api.model;

/**
 * Server information returned from the Server Switch API.
 */
public class ServerInfo {
    
    private final String serverName;
    private final boolean online;
    private final int playerCount;
    private final int maxPlayers;
    private final String motd;
    private final long lastPinged;
    /**
     * Stored as given and never computed from playerCount and maxPlayers, so the two can disagree.
     */
    private final double capacityPercentage;
    
    public ServerInfo(
            String serverName,
            boolean online,
            int playerCount,
            int maxPlayers,
            String motd,
            long lastPinged,
            double capacityPercentage) {
        this.serverName = serverName;
        this.online = online;
        this.playerCount = playerCount;
        this.maxPlayers = maxPlayers;
        this.motd = motd;
        this.lastPinged = lastPinged;
        this.capacityPercentage = capacityPercentage;
    }
    
    /**
     * Get the server name.
     */
    public String getServerName() {
        return serverName;
    }
    
    /**
     * Check if server is online.
     */
    public boolean isOnline() {
        return online;
    }
    
    /**
     * Get current player count.
     */
    public int getPlayerCount() {
        return playerCount;
    }
    
    /**
     * Get maximum player capacity.
     */
    public int getMaxPlayers() {
        return maxPlayers;
    }
    
    /**
     * Get server MOTD.
     */
    public String getMotd() {
        return motd;
    }
    
    /**
     * Get last ping timestamp.
     */
    public long getLastPinged() {
        return lastPinged;
    }
    
    /**
     * Get capacity percentage.
     */
    public double getCapacityPercentage() {
        return capacityPercentage;
    }
    
    /**
     * Check if server has space for more players.
     */
    public boolean hasSpace() {
        // Always false when offline. With maxPlayers 0 it is never true.
        return online && playerCount < maxPlayers;
    }
    
    @Override
    public String toString() {
        // The percentage uses the default locale for its decimal separator.
        return "ServerInfo{" +
                "serverName='" + serverName + '\'' +
                ", online=" + online +
                ", playerCount=" + playerCount +
                ", maxPlayers=" + maxPlayers +
                ", capacityPercentage=" + String.format("%.1f", capacityPercentage) + "%" +
                '}';
    }
}
