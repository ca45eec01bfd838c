package me.jaltarel.api.core;

import java.util.List;
import java.util.Optional;

import me.jaltarel.api.exception.ServerSwitchException;
import me.jaltarel.api.model.ServerInfo;
import me.jaltarel.api.model.ServerSwitchRequest;

/**
 * API for ServerSwitchPro server switching operations
 * Provides methods to switch players and manage server operations
 */
public interface ServerSwitchAPI {

    /**
     * Switches a player to another server
     * @param playerName the name of the player to switch
     * @param targetServer the target server name
     * @throws ServerSwitchException if the switch fails
     */
    void switchPlayer(String playerName, String targetServer) throws ServerSwitchException;

    /**
     * Switches a player to another server with a specific reason
     * @param playerName the name of the player to switch
     * @param targetServer the target server name
     * @param reason the reason for the switch (for logging/auditing)
     * @throws ServerSwitchException if the switch fails
     */
    void switchPlayer(String playerName, String targetServer, String reason)
            throws ServerSwitchException;

    /**
     * Finds the best server to switch a player to based on load balancing
     * @param playerName the name of the player
     * @return the best server name, or empty if no suitable server found
     */
    Optional<String> findBestServer(String playerName);

    /**
     * Gets information about a specific server
     * @param serverName the name of the server
     * @return server information, or empty if not found
     */
    Optional<ServerInfo> getServerInfo(String serverName);

    /**
     * Gets information about all servers
     * @return list of server information
     */
    List<ServerInfo> getAllServers();

    /**
     * Checks if a server is online
     * @param serverName the name of the server
     * @return true if the server is online
     */
    boolean isServerOnline(String serverName);

    /**
     * Gets the current player count on a server
     * @param serverName the name of the server
     * @return the player count, or -1 if server not found
     */
    int getServerPlayerCount(String serverName);

    /**
     * Gets the max player capacity for a server
     * @param serverName the name of the server
     * @return the max players, or -1 if server not found
     */
    int getServerMaxPlayers(String serverName);

    /**
     * Gets the capacity percentage for a server
     * @param serverName the name of the server
     * @return capacity percentage (0-100), or -1 if server not found
     */
    double getServerCapacityPercentage(String serverName);

    /**
     * Queues a server switch request
     * @param request the server switch request
     * @return true if the request was queued successfully
     */
    boolean queueSwitchRequest(ServerSwitchRequest request);

    /**
     * Gets the number of pending switch requests
     * @return the count of pending switches
     */
    int getPendingSwitchCount();

    /**
     * Checks if smart routing is currently active
     * @return true if smart routing is enabled and functional
     */
    boolean isSmartRoutingEnabled();

    /**
     * Routes a player to the best available server using smart routing
     * @param playerName the name of the player
     * @throws ServerSwitchException if no suitable server found
     */
    void smartRoute(String playerName) throws ServerSwitchException;

    /**
     * Gets the current server a player is connected to
     * @param playerName the name of the player
     * @return the current server name, or empty if player not found
     */
    Optional<String> getCurrentServer(String playerName);

    /**
     * Checks if a player is currently in the priority queue
     * @param playerName the name of the player
     * @return true if the player is in the priority queue
     */
    boolean isInPriorityQueue(String playerName);

    /**
     * Gets the priority queue position for a player
     * @param playerName the name of the player
     * @return the queue position, or -1 if not in queue
     */
    int getPriorityQueuePosition(String playerName);
}
