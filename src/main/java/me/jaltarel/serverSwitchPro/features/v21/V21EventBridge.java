/*
 * Static handlers that run the feature modules' hooks for login, join and quit events. Each module
 * is looked up by its feature key and cast to its concrete class, and a null module is skipped.
 * onLogin runs the access checks in a fixed order and returns after the first one that disallows
 * the login, so later checks do not run. onJoin calls each enabled module's recording hook
 * independently. notify routes a message through StaffAlertModule when that feature is enabled and
 * otherwise sends it straight to staff.
 */
package me.jaltarel.serverSwitchPro.features.v21;

import me.jaltarel.serverSwitchPro.Main;
import me.jaltarel.serverSwitchPro.features.FeatureManager;
import me.jaltarel.serverSwitchPro.features.PriorityQueueModule;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Central dispatch for login/join/quit hooks used by the v21 feature modules.
 */
public final class V21EventBridge {

    /**
     * The private constructor means the class is used only through its static methods.
     */
    private V21EventBridge() {
    }

    public static void onLogin(PlayerLoginEvent event, Main plugin, FeatureManager fm) {
        String player = event.getPlayer().getName();
        String ip = event.getAddress() != null ? event.getAddress().getHostAddress() : "127.0.0.1";
        // The target is this server's own configured name, because the login is happening here.
        String target = plugin.getConfig().getString("server.servername", "Unknown");

        if (fm.isFeatureEnabled("switch-lock")) {
            SwitchLockModule lock = (SwitchLockModule) fm.getFeature("switch-lock");
            if (lock != null && lock.isLocked(player)) {
                // {seconds} is replaced with the remaining whole seconds from getRemainingSeconds.
                event.disallow(PlayerLoginEvent.Result.KICK_OTHER,
                        plugin.getConfig().getString("messages.on_cooldown", "§cPlease wait before switching again.")
                                .replace("{seconds}", String.valueOf(lock.getRemainingSeconds(player))));
                return;
            }
        }

        if (fm.isFeatureEnabled("vpn-detection")) {
            VpnDetectionModule vpn = (VpnDetectionModule) fm.getFeature("vpn-detection");
            // Only VPN and session failures alert staff; the other kicks do not.
            if (vpn != null && vpn.isSuspicious(ip)) {
                event.disallow(PlayerLoginEvent.Result.KICK_OTHER, "§cSuspicious connection blocked.");
                notify(plugin, fm, "VPN/proxy block: " + player + " (" + ip + ")");
                return;
            }
        }

        if (fm.isFeatureEnabled("ip-reputation")) {
            IpReputationModule rep = (IpReputationModule) fm.getFeature("ip-reputation");
            if (rep != null && rep.isBlocked(ip)) {
                event.disallow(PlayerLoginEvent.Result.KICK_OTHER, "§cYour connection has been flagged.");
                return;
            }
        }

        if (fm.isFeatureEnabled("session-fingerprint")) {
            SessionFingerprintModule session = (SessionFingerprintModule) fm.getFeature("session-fingerprint");
            // A player with no stored session passes, and one whose stored IP differs from the
            // current one is kicked.
            if (session != null && !session.verify(player, ip)) {
                event.disallow(PlayerLoginEvent.Result.KICK_OTHER, "§cSession verification failed.");
                notify(plugin, fm, "Session mismatch: " + player);
                return;
            }
        }

        if (fm.isFeatureEnabled("maintenance-mode")) {
            MaintenanceModeModule maintenance = (MaintenanceModeModule) fm.getFeature("maintenance-mode");
            if (maintenance != null && maintenance.isInMaintenance(target)) {
                event.disallow(PlayerLoginEvent.Result.KICK_OTHER,
                        plugin.getConfig().getString("messages.maintenance", "§cServer under maintenance."));
                return;
            }
        }

        if (fm.isFeatureEnabled("scheduled-server-opens")) {
            ScheduledServerOpensModule schedule = (ScheduledServerOpensModule) fm.getFeature("scheduled-server-opens");
            if (schedule != null && !schedule.canAccess(target)) {
                event.disallow(PlayerLoginEvent.Result.KICK_OTHER, "§cThis server is not open yet.");
                return;
            }
        }

        if (fm.isFeatureEnabled("luckperms-sync")) {
            LuckPermsSyncModule lp = (LuckPermsSyncModule) fm.getFeature("luckperms-sync");
            // Only the first rule (index 0) under player-level-based rules is read, with an empty
            // string as the default.
            String perm = plugin.getConfig().getString("conditional-access.player-level-based.rules.0.required-permission", "");
            if (lp != null && !lp.canAccessServer(event.getPlayer(), perm)) {
                event.disallow(PlayerLoginEvent.Result.KICK_OTHER,
                        plugin.getConfig().getString("messages.access-denied", "§cAccess denied."));
                return;
            }
        }
    }

    public static void onJoin(PlayerJoinEvent event, Main plugin, FeatureManager fm) {
        Player player = event.getPlayer();
        String playerName = player.getName();
        String server = plugin.getConfig().getString("server.servername", "Unknown");

        if (fm.isFeatureEnabled("switch-effects")) {
            SwitchEffectsModule effects = (SwitchEffectsModule) fm.getFeature("switch-effects");
            if (effects != null) {
                effects.playSwitchEffect(player);
            }
        }

        if (fm.isFeatureEnabled("player-affinity")) {
            PlayerAffinityModule affinity = (PlayerAffinityModule) fm.getFeature("player-affinity");
            if (affinity != null) {
                affinity.recordAffinity(playerName, server);
            }
        }

        if (fm.isFeatureEnabled("reconnect-memory")) {
            ReconnectMemoryModule reconnect = (ReconnectMemoryModule) fm.getFeature("reconnect-memory");
            if (reconnect != null) {
                reconnect.remember(playerName, server);
            }
        }

        if (fm.isFeatureEnabled("heatmap")) {
            HeatmapModule heatmap = (HeatmapModule) fm.getFeature("heatmap");
            if (heatmap != null) {
                heatmap.recordSwitch();
            }
        }

        if (fm.isFeatureEnabled("popularity-ranking")) {
            PopularityRankingModule popularity = (PopularityRankingModule) fm.getFeature("popularity-ranking");
            if (popularity != null) {
                popularity.record(server);
            }
        }

        if (fm.isFeatureEnabled("churn-detection")) {
            ChurnDetectionModule churn = (ChurnDetectionModule) fm.getFeature("churn-detection");
            if (churn != null) {
                churn.recordSwitch(playerName, server);
            }
        }

        // Queue status needs both features, because the display reads from the priority queue
        // module.
        if (fm.isFeatureEnabled("queue-display") && fm.isFeatureEnabled("priority-queue")) {
            QueueDisplayModule display = (QueueDisplayModule) fm.getFeature("queue-display");
            PriorityQueueModule queue = (PriorityQueueModule) fm.getFeature("priority-queue");
            if (display != null && queue != null) {
                display.sendQueueStatus(player, queue);
            }
        }

        if (fm.isFeatureEnabled("health-checks")) {
            HealthCheckModule health = (HealthCheckModule) fm.getFeature("health-checks");
            if (health != null) {
                health.heartbeat(server);
            }
        }

        if (fm.isFeatureEnabled("redis-pubsub")) {
            RedisPubSubModule redis = (RedisPubSubModule) fm.getFeature("redis-pubsub");
            if (redis != null) {
                // The message format is "join:<player>:<server>".
                redis.publish("join:" + playerName + ":" + server);
            }
        }

        if (fm.isFeatureEnabled("discord-integration")) {
            DiscordIntegrationModule discord = (DiscordIntegrationModule) fm.getFeature("discord-integration");
            if (discord != null) {
                discord.sendEvent("player-join", playerName, server);
            }
        }
    }

    public static void onQuit(PlayerQuitEvent event, Main plugin, FeatureManager fm) {
        String player = event.getPlayer().getName();
        if (fm.isFeatureEnabled("churn-detection")) {
            ChurnDetectionModule churn = (ChurnDetectionModule) fm.getFeature("churn-detection");
            if (churn != null && churn.isChurn(player)) {
                // Churn is only reported; the quit itself is not changed.
                notify(plugin, fm, "Churn detected: " + player + " left shortly after switch");
            }
        }
    }

    /**
     * Exactly one path runs: the alert module or a direct staff notice, never both.
     */
    private static void notify(Main plugin, FeatureManager fm, String message) {
        if (fm.isFeatureEnabled("staff-alerts")) {
            StaffAlertModule alerts = (StaffAlertModule) fm.getFeature("staff-alerts");
            if (alerts != null) {
                alerts.alert(message);
            }
        } else {
            V21FeatureSupport.notifyStaff(plugin, message);
        }
    }
}
