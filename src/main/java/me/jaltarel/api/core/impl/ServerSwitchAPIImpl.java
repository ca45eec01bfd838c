/*
 * Serves server-switch queries and actions from the plugin's config and feature modules.
 * getAllServers rebuilds the server list from the server-groups section on every call, merging
 * capacity figures and health state when those features are loaded; the per-server lookups,
 * findBestServer and the online check inside switchPlayer all go through it. A switch is
 * validated, then announced as a PlayerSwitchedEvent and logged. Requests handed to
 * queueSwitchRequest are held in an in-memory FIFO whose size is the pending count.
 */
package me.jaltarel.api.core.impl;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Queue;

import me.jaltarel.api.core.ServerSwitchAPI;
import me.jaltarel.api.event.PlayerSwitchedEvent;
import me.jaltarel.api.exception.ServerSwitchException;
import me.jaltarel.api.model.ServerInfo;
import me.jaltarel.api.model.ServerSwitchRequest;
import me.jaltarel.serverSwitchPro.Main;
import me.jaltarel.serverSwitchPro.features.CapacityManagementModule;
import me.jaltarel.serverSwitchPro.features.PriorityQueueModule;
import me.jaltarel.serverSwitchPro.features.v21.HealthCheckModule;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Implementation of ServerSwitchAPI
 */
public class ServerSwitchAPIImpl implements ServerSwitchAPI {

    private final Main plugin;
    /**
     * A LinkedList used as an unbounded FIFO, so queueSwitchRequest always returns true.
     */
    private final Queue<ServerSwitchRequest> switchQueue = new LinkedList<>();

    public ServerSwitchAPIImpl(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public void switchPlayer(String playerName, String targetServer) throws ServerSwitchException {
        switchPlayer(playerName, targetServer, "API Request");
    }

    @Override
    public void switchPlayer(String playerName, String targetServer, String reason) throws ServerSwitchException {
        // Validate player exists
        Player player = Bukkit.getPlayer(playerName);
        // Both validation failures are thrown before the try block, so they reach the caller with
        // these messages and are not rewrapped.
        if (player == null) {
            throw new ServerSwitchException(playerName, targetServer, "Player not found");
        }

        // Validate target server is online
        if (!isServerOnline(targetServer)) {
            throw new ServerSwitchException(playerName, targetServer, "Target server is offline");
        }

        try {
            // Get current server
            String currentServer = getCurrentServer(playerName).orElse("Unknown");

            // Log the switch
            plugin.getLogger().info("[API] Switching " + playerName + " to " + targetServer + " (reason: " + reason + ")");

            // Fire event
            Bukkit.getPluginManager().callEvent(new PlayerSwitchedEvent(
                playerName,
                currentServer,
                targetServer,
                reason
            ));

            plugin.getLogger().info(playerName + " switched to " + targetServer + " (" + reason + ")");

        } catch (Exception e) {
            // Any exception from the steps above, including one thrown by an event listener, is
            // wrapped with the original kept as cause.
            throw new ServerSwitchException(playerName, targetServer, e.getMessage(), e);
        }
    }

    @Override
    public Optional<String> findBestServer(String playerName) {
        // Find the online server with space and the most free capacity
        List<ServerInfo> servers = getAllServers();
        ServerInfo best = null;
        // Starting at 0 with a strict > means a server at 100% load (space 0) is never chosen, and
        // among equal spaces the first in config order wins. Example: loads 40 and 70 give spaces
        // 60 and 30, so the first server is returned.
        double highestSpace = 0;

        for (ServerInfo server : servers) {
            if (server.isOnline() && server.hasSpace()) {
                double space = 100 - server.getCapacityPercentage();
                if (space > highestSpace) {
                    highestSpace = space;
                    best = server;
                }
            }
        }

        return best != null ? Optional.of(best.getServerName()) : Optional.empty();
    }

    @Override
    public Optional<ServerInfo> getServerInfo(String serverName) {
        // The name match ignores case and takes the first hit, so "hub" finds a group configured
        // as "Hub".
        return getAllServers().stream()
            .filter(s -> s.getServerName().equalsIgnoreCase(serverName))
            .findFirst();
    }

    @Override
    public List<ServerInfo> getAllServers() {
        // The servers are those under server-groups in config.yml, in config order.
        List<ServerInfo> servers = new ArrayList<>();
        ConfigurationSection groups = plugin.getConfig().getConfigurationSection("server-groups");
        if (groups == null) {
            return servers;
        }
        // Each module is looked up once per call, before the loop; a null lookup just leaves its
        // data out.
        CapacityManagementModule capacity = (CapacityManagementModule) plugin.getFeatureManager().getFeature("capacity-management");
        HealthCheckModule health = (HealthCheckModule) plugin.getFeatureManager().getFeature("health-checks");
        for (String name : groups.getKeys(false)) {
            // Without a capacity entry the player count and load are 0 and max-players comes from
            // config (0 when unset, so the server never has space).
            CapacityManagementModule.ServerCapacity cap = capacity != null ? capacity.getServerCapacity(name) : null;
            // With no health-checks module every configured server counts as online.
            servers.add(new ServerInfo(name, health == null || health.isHealthy(name),
                    cap != null ? cap.currentPlayers : 0,
                    cap != null ? cap.maxPlayers : groups.getInt(name + ".max-players"),
                    groups.getString(name + ".display-name", name),
                    cap != null ? cap.lastUpdate : 0,
                    cap != null ? cap.getLoadPercentage() : 0));
        }
        return servers;
    }

    @Override
    public boolean isServerOnline(String serverName) {
        // An unknown name is reported offline, which makes switchPlayer reject it.
        return getServerInfo(serverName).map(ServerInfo::isOnline).orElse(false);
    }

    @Override
    public int getServerPlayerCount(String serverName) {
        // The -1 for an unknown server lets callers tell it apart from a known server with 0
        // players, which is what a server without capacity data reports.
        return getServerInfo(serverName).map(ServerInfo::getPlayerCount).orElse(-1);
    }

    @Override
    public int getServerMaxPlayers(String serverName) {
        return getServerInfo(serverName).map(ServerInfo::getMaxPlayers).orElse(-1);
    }

    @Override
    public double getServerCapacityPercentage(String serverName) {
        return getServerInfo(serverName).map(ServerInfo::getCapacityPercentage).orElse(-1.0);
    }

    @Override
    public boolean queueSwitchRequest(ServerSwitchRequest request) {
        switchQueue.offer(request);
        return true;
    }

    @Override
    public int getPendingSwitchCount() {
        return switchQueue.size();
    }

    @Override
    public boolean isSmartRoutingEnabled() {
        return plugin.getFeatureManager().isFeatureEnabled("smart-routing");
    }

    @Override
    public void smartRoute(String playerName) throws ServerSwitchException {
        // Uses findBestServer's choice and then the full switchPlayer path, so the player-online
        // and server-online checks still apply and the event carries the reason "Smart Routing".
        Optional<String> bestServer = findBestServer(playerName);
        if (!bestServer.isPresent()) {
            throw new ServerSwitchException(playerName, "N/A", "No suitable server found");
        }
        switchPlayer(playerName, bestServer.get(), "Smart Routing");
    }

    @Override
    public Optional<String> getCurrentServer(String playerName) {
        Player player = Bukkit.getPlayer(playerName);
        if (player == null) {
            // Only a player online on this Bukkit server is found; any other name gives empty.
            return Optional.empty();
        }
        // A player online here is on this server.
        return Optional.of(plugin.getConfig().getString("server.servername"));
    }

    @Override
    public boolean isInPriorityQueue(String playerName) {
        // Only positive positions count, so a 0, or the -1 from a missing module or an unqueued
        // player, gives false.
        return getPriorityQueuePosition(playerName) > 0;
    }

    @Override
    public int getPriorityQueuePosition(String playerName) {
        // -1 when the priority-queue feature is off or the player is not queued.
        PriorityQueueModule queue = (PriorityQueueModule) plugin.getFeatureManager().getFeature("priority-queue");
        return queue != null ? queue.getPosition(playerName) : -1;
    }
}
