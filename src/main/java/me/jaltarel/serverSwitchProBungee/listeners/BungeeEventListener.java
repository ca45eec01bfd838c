/*
 * Handles BungeeCord server-connect and disconnect events, applying config-driven rules through
 * V21BungeeBridge and optional modules looked up from FeatureManagerBungee. On connect, a request
 * to a maintenance server is cancelled with a message. Otherwise the target may be retargeted by
 * the fallback chain and announced via publishRedis, then rate-limited and reported to webhooks
 * unless the player is already on that server. On disconnect, webhooks are told the last server
 * and the player's rate-limit record is dropped. Feature modules are fetched by key and cast, and
 * each one is skipped when disabled or absent.
 */
package me.jaltarel.serverSwitchProBungee.listeners;

import me.jaltarel.serverSwitchProBungee.Main;
import me.jaltarel.serverSwitchProBungee.features.FeatureManagerBungee;
import me.jaltarel.serverSwitchProBungee.features.RateLimiterModuleBungee;
import me.jaltarel.serverSwitchProBungee.features.WebhookModuleBungee;

import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

/**
 * Event handlers for BungeeCord
 */
public class BungeeEventListener implements Listener {
    private final Main plugin;
    private final FeatureManagerBungee featureManager;

    public BungeeEventListener(Main plugin, FeatureManagerBungee featureManager) {
        this.plugin = plugin;
        this.featureManager = featureManager;
    }

    @EventHandler
    public void onServerConnect(ServerConnectEvent event) {
        String playerName = event.getPlayer().getName();
        String target = event.getTarget().getName();

        // Maintenance: block joining a server under maintenance
        if (V21BungeeBridge.isMaintenance(plugin, target)) {
            // Cancelling keeps the player where they are, and the return skips fallback,
            // publishing, rate limiting and webhooks for this attempt.
            event.setCancelled(true);
            event.getPlayer().sendMessage(new TextComponent(
                    plugin.getConfig().getString("messages.maintenance",
                            "§cServer under maintenance.")));
            return;
        }

        // Fallback chain: retarget to the first configured server
        String resolved = V21BungeeBridge.resolveFallback(plugin, target);
        // resolveFallback returns the name unchanged when no chain applies. For example, target
        // "lobby" with chain [hub, backup] becomes "hub", but if the proxy knows no server "hub"
        // the original target stays.
        if (!resolved.equals(target)) {
            ServerInfo info =
                    plugin.getProxy().getServerInfo(resolved);
            if (info != null) {
                event.setTarget(info);
            }
        }

        // Reads the target after any retarget, so the message names the final server rather than
        // the requested one.
        V21BungeeBridge.publishRedis(plugin, "switch:" + playerName + ":" + event.getTarget().getName());

        // Skip the rest if the player is already on that server
        if (event.getPlayer().getServer() != null &&
                event.getPlayer().getServer().getInfo().equals(event.getTarget())) {
            return;
        }

        // Check rate limiting
        if (featureManager.isFeatureEnabled("rate-limiting")) {
            RateLimiterModuleBungee rateLimiter = (RateLimiterModuleBungee) featureManager.getFeature("rate-limiting");

            if (rateLimiter != null) {
                // The check runs before recording, so a refused attempt is not counted; a proxy
                // join is checked here but never recorded below.
                if (!rateLimiter.canSwitch(playerName)) {
                    event.getPlayer().sendMessage(new TextComponent(
                            "§cYou are switching servers too quickly! Please wait a moment."));
                    event.setCancelled(true);
                    return;
                }

                // Record the switch (unless it's the initial join)
                if (event.getReason() != ServerConnectEvent.Reason.JOIN_PROXY) {
                    rateLimiter.recordSwitch(playerName);
                }
            }
        }

        // Webhooks
        if (featureManager.isFeatureEnabled("webhooks")) {
            WebhookModuleBungee webhookModule = (WebhookModuleBungee) featureManager.getFeature("webhooks");

            if (webhookModule != null) {
                String fromServer = event.getPlayer().getServer() != null ?
                        event.getPlayer().getServer().getInfo().getName() : "Proxy";
                String toServer = event.getTarget().getName();

                // fromServer falls back to "Proxy" when the player has no server yet, and a proxy
                // join reports "Initial-Join" instead.
                if (event.getReason() == ServerConnectEvent.Reason.JOIN_PROXY) {
                    fromServer = "Initial-Join";
                }

                webhookModule.notifyPlayerSwitch(playerName, fromServer, toServer);
            }
        }
    }

    @EventHandler
    public void onPlayerDisconnect(PlayerDisconnectEvent event) {
        String playerName = event.getPlayer().getName();

        // Notify webhooks of disconnection
        if (featureManager.isFeatureEnabled("webhooks")) {
            WebhookModuleBungee webhookModule = (WebhookModuleBungee) featureManager.getFeature("webhooks");

            if (webhookModule != null) {
                String lastServer = event.getPlayer().getServer() != null ?
                        event.getPlayer().getServer().getInfo().getName() : "Unknown";
                webhookModule.notifyPlayerDisconnect(playerName, lastServer);
            }
        }

        // Clear rate limit records
        if (featureManager.isFeatureEnabled("rate-limiting")) {
            RateLimiterModuleBungee rateLimiter = (RateLimiterModuleBungee) featureManager.getFeature("rate-limiting");
            if (rateLimiter != null) {
                // Removing the record means a reconnecting player starts with no switch history.
                rateLimiter.clearPlayer(playerName);
            }
        }
    }
}
