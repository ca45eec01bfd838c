/*
 * Routes player login, join and quit through the optional features, each fetched from the
 * FeatureManager by slug and cast to its module type. Login runs its gates in a fixed order: rate
 * limit, cooldown, ban, proxy check, then the v21 bridge. The first gate that fails sets a kick
 * result and returns, so later gates and the switch recording never run for that player. Join and
 * quit update queue, capacity and statistics before handing off to the v21 bridge, and capacity
 * counts rise on join and fall on quit under the same configured server name.
 */
package me.jaltarel.serverSwitchPro.listeners;

import me.jaltarel.serverSwitchPro.Main;
import me.jaltarel.serverSwitchPro.features.FeatureManager;
import me.jaltarel.serverSwitchPro.features.v21.V21EventBridge;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Spigot/Paper Event Listener for ServerSwitch
 * Handles player events on Spigot/Paper servers with all integrated features
 */
public class SpigotEventListener implements Listener {

    private final Main plugin;
    private final FeatureManager featureManager;

    public SpigotEventListener(Main plugin, FeatureManager featureManager) {
        this.plugin = plugin;
        this.featureManager = featureManager;
    }

    @EventHandler
    public void onPlayerLogin(PlayerLoginEvent event) {
        Player player = event.getPlayer();
        String playerName = player.getName();
        // The player's own address is not known yet while logging in, so the event's is used.
        // Loopback is used when that is unavailable, and it is then what the audit log records.
        String ip = "127.0.0.1";
        if (event.getAddress() != null) {
            ip = event.getAddress().getHostAddress();
        }

        // Rate Limiting - Check before connection is accepted
        if (featureManager.isFeatureEnabled("rate-limiting")) {
            // The slug must map to a RateLimiterModule, or this cast throws ClassCastException;
            // the same holds for each cast in this listener.
            me.jaltarel.serverSwitchPro.features.RateLimiterModule rateLimiter =
                (me.jaltarel.serverSwitchPro.features.RateLimiterModule) featureManager.getFeature("rate-limiting");
            // canSwitch only checks; recordSwitch runs at the end once every gate has passed, so a
            // rejected login does not use up the limit.
            if (rateLimiter != null && !rateLimiter.canSwitch(playerName)) {
                long remaining = rateLimiter.getRemainingCooldown(playerName);
                event.setResult(PlayerLoginEvent.Result.KICK_OTHER);
                event.setKickMessage("§cYou are switching too fast! Wait " + remaining + "s");
                return;
            }
        }

        // Server Cooldown - Check cooldown status
        if (featureManager.isFeatureEnabled("cooldown")) {
            me.jaltarel.serverSwitchPro.features.CooldownModule cooldown =
                (me.jaltarel.serverSwitchPro.features.CooldownModule) featureManager.getFeature("cooldown");
            // As with the rate limit, startCooldown is called only after the login is accepted, so
            // a kick here does not restart the cooldown.
            if (cooldown != null && cooldown.isOnCooldown(playerName)) {
                int remaining = cooldown.getRemainingCooldown(playerName);
                event.setResult(PlayerLoginEvent.Result.KICK_OTHER);
                event.setKickMessage("§cPlease wait " + remaining + "s before switching");
                return;
            }
        }

        // LiteBans Integration - Check ban status
        if (featureManager.isFeatureEnabled("litebans-integration")) {
            me.jaltarel.serverSwitchPro.features.LiteBansIntegrationModule liteBans =
                (me.jaltarel.serverSwitchPro.features.LiteBansIntegrationModule) featureManager.getFeature("litebans-integration");
            if (liteBans != null && liteBans.isPlayerBanned(playerName)) {
                String reason = liteBans.getBanReason(playerName);
                // KICK_BANNED is used here, unlike KICK_OTHER for the other rejections, and the
                // ban reason from the module replaces the default text when it is non-null.
                event.setResult(PlayerLoginEvent.Result.KICK_BANNED);
                event.setKickMessage(reason != null ? reason : "§cYou are banned!");
                return;
            }
        }

        // Check ServerSwitch permissions
        String targetServer = plugin.getConfig().getString("server.servername", "Unknown");
        // Only players the plugin has cleared for this server, or whose address skips the proxy
        // check, get past here. Everyone else is treated as a join that bypassed the proxy.
        boolean allowed = !plugin.isProxyCheckApplied(ip) || plugin.isServerSwitchAllowed(playerName, targetServer);

        // Direct join that bypassed the proxy
        if (!allowed) {
            // Log this as failed/unauthorized attempt
            if (featureManager.isFeatureEnabled("audit-logs")) {
                me.jaltarel.serverSwitchPro.features.AuditLogModule auditLog =
                    (me.jaltarel.serverSwitchPro.features.AuditLogModule) featureManager.getFeature("audit-logs");
                if (auditLog != null) {
                    auditLog.logDirectConnection(playerName, targetServer, ip);
                }
            }

            // Detect anomaly
            if (featureManager.isFeatureEnabled("anomaly-detection")) {
                me.jaltarel.serverSwitchPro.features.AnomalyDetectionModule anomaly =
                    (me.jaltarel.serverSwitchPro.features.AnomalyDetectionModule) featureManager.getFeature("anomaly-detection");
                if (anomaly != null) {
                    anomaly.recordFailedAttempt(playerName);
                    plugin.getLogger().warning("⚠ Direct join detected for " + playerName + " (bypassed proxy)");
                }
            }

            // The audit and anomaly records above are written before the kick, so a direct join is
            // recorded even though the login fails.
            event.setResult(PlayerLoginEvent.Result.KICK_OTHER);
            event.setKickMessage("§cYou must join through the proxy!");
            return;
        }

        // v21 login-phase handling
        V21EventBridge.onLogin(event, plugin, featureManager);
        // The bridge can change the result, so this check keeps players it rejected out of the
        // rate limit, cooldown, audit and anomaly records below.
        if (event.getResult() != PlayerLoginEvent.Result.ALLOWED) {
            return;
        }

        // The player gets in: record the switch for the rate limit, cooldown, audit trail and anomaly check
        if (featureManager.isFeatureEnabled("rate-limiting")) {
            ((me.jaltarel.serverSwitchPro.features.RateLimiterModule) featureManager.getFeature("rate-limiting")).recordSwitch(playerName);
        }
        // Calls the module as returned by getFeature without the null check the gates above use.
        if (featureManager.isFeatureEnabled("cooldown")) {
            ((me.jaltarel.serverSwitchPro.features.CooldownModule) featureManager.getFeature("cooldown")).startCooldown(playerName);
        }
        // Passes null as the second argument, with the configured server name as target and the
        // login address as the last argument.
        if (featureManager.isFeatureEnabled("audit-logs")) {
            ((me.jaltarel.serverSwitchPro.features.AuditLogModule) featureManager.getFeature("audit-logs"))
                    .logPlayerSwitch(playerName, null, targetServer, ip);
        }
        if (featureManager.isFeatureEnabled("anomaly-detection")) {
            ((me.jaltarel.serverSwitchPro.features.AnomalyDetectionModule) featureManager.getFeature("anomaly-detection")).isAnomalous(playerName);
        }
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        String playerName = player.getName();
        // Same config key and default as in login and quit, so every counter is keyed by the
        // configured name, and a missing key groups everything under "Unknown".
        String serverName = plugin.getConfig().getString("server.servername", "Unknown");

        // Priority Queue - Remove from queue when joining
        if (featureManager.isFeatureEnabled("priority-queue")) {
            me.jaltarel.serverSwitchPro.features.PriorityQueueModule queue =
                (me.jaltarel.serverSwitchPro.features.PriorityQueueModule) featureManager.getFeature("priority-queue");
            if (queue != null) {
                // Removal runs on every join while the feature is enabled, whether or not the
                // player was queued.
                queue.remove(playerName);
            }
        }

        // Capacity Management - Add to server count
        if (featureManager.isFeatureEnabled("capacity-management")) {
            me.jaltarel.serverSwitchPro.features.CapacityManagementModule capacity =
                (me.jaltarel.serverSwitchPro.features.CapacityManagementModule) featureManager.getFeature("capacity-management");
            if (capacity != null) {
                capacity.addPlayer(serverName);
            }
        }

        // Statistics - Track unique players
        if (featureManager.isFeatureEnabled("statistics")) {
            me.jaltarel.serverSwitchPro.features.StatisticsModule stats =
                (me.jaltarel.serverSwitchPro.features.StatisticsModule) featureManager.getFeature("statistics");
            if (stats != null) {
                // Both counters are bumped on each join, so a player who rejoins counts again
                // under both.
                stats.recordUniquePlayer(serverName);
                stats.recordServerSwitch(serverName);
            }
        }

        // Broadcasts - Send welcome message
        if (featureManager.isFeatureEnabled("broadcasts")) {
            me.jaltarel.serverSwitchPro.features.BroadcastModule broadcast =
                (me.jaltarel.serverSwitchPro.features.BroadcastModule) featureManager.getFeature("broadcasts");
            if (broadcast != null) {
                String welcomeMsg = plugin.getConfig().getString("broadcasts.welcome-message",
                    "§aWelcome §e" + playerName + "§a!");
                // Setting the config value to an empty string turns the welcome off. A configured
                // message is sent exactly as written, and only the default embeds the player's
                // name.
                if (!welcomeMsg.isEmpty()) {
                    player.sendMessage(welcomeMsg);
                }
            }
        }

        // v21 join-phase handling
        V21EventBridge.onJoin(event, plugin, featureManager);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        String playerName = player.getName();
        String serverName = plugin.getConfig().getString("server.servername", "Unknown");

        // Capacity Management - Remove from server count
        if (featureManager.isFeatureEnabled("capacity-management")) {
            me.jaltarel.serverSwitchPro.features.CapacityManagementModule capacity =
                (me.jaltarel.serverSwitchPro.features.CapacityManagementModule) featureManager.getFeature("capacity-management");
            if (capacity != null) {
                // Paired with addPlayer on join. If the feature is only enabled for one of the two
                // events, the count does not return to its earlier value.
                capacity.removePlayer(serverName);
            }
        }

        // v21 quit-phase handling
        V21EventBridge.onQuit(event, plugin, featureManager);
    }
}
