/*
 * Handles three Velocity proxy events: a player's attempt to connect to a backend server, a
 * player's disconnect from the proxy, and a kick from a backend server. Connection attempts first
 * pass through the rate limiter, which may deny the switch, and then through the webhook notifier;
 * both modules are looked up by string key from the shared feature manager. Disconnects send a
 * webhook and clear the player's rate-limit entry. Both modules key players by username. A kick is
 * turned into a redirect back to the same server when its reason contains a configured keyword.
 */
package me.jaltarel.serverSwitchProVelocity.listeners;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.player.KickedFromServerEvent;
import com.velocitypowered.api.event.player.ServerPreConnectEvent;
import com.velocitypowered.api.proxy.Player;

import java.util.List;
import java.util.Optional;

import me.jaltarel.serverSwitchProVelocity.RateLimiterModuleVelocity;
import me.jaltarel.serverSwitchProVelocity.ServerSwitchVelocity;
import me.jaltarel.serverSwitchProVelocity.features.FeatureManagerVelocity;
import me.jaltarel.serverSwitchProVelocity.features.FeatureModuleVelocity;
import me.jaltarel.serverSwitchProVelocity.features.WebhookModuleVelocity;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.slf4j.Logger;

public class VelocityEventListener {
    
    private final ServerSwitchVelocity plugin;
    private final FeatureManagerVelocity featureManager;
    private final Logger logger;
    
    public VelocityEventListener(ServerSwitchVelocity plugin, FeatureManagerVelocity featureManager, Logger logger) {
        this.plugin = plugin;
        this.featureManager = featureManager;
        this.logger = logger;
    }
    
    @Subscribe
    public void onServerConnect(ServerPreConnectEvent event) {
        Player player = event.getPlayer();
        String playerName = player.getUsername();
        // This placeholder stays when there is no original server or reading its name throws, so
        // the webhook and log then report "Unknown".
        String targetServer = "Unknown";
        
        try {
            // Use getOriginalServer to get the target registered server
            if (event.getOriginalServer() != null) {
                targetServer = event.getOriginalServer().getServerInfo().getName();
            }
        } catch (Exception e) {
            logger.warn("Could not get target server name: " + e.getMessage());
        }

        // Rate limiting
        if (featureManager.isFeatureEnabled("rate-limiting")) {
            FeatureModuleVelocity module = featureManager.getFeature("rate-limiting");
            if (module instanceof RateLimiterModuleVelocity) {
                RateLimiterModuleVelocity rateLimiter = (RateLimiterModuleVelocity) module;
                // The check comes before recordRequest, so a denied attempt is never recorded. The
                // return also skips the webhook and the log line.
                if (!rateLimiter.canRequest(playerName)) {
                    event.setResult(ServerPreConnectEvent.ServerResult.denied());
                    player.sendMessage(Component.text("§cYou are switching servers too quickly! Please wait."));
                    return;
                }
                rateLimiter.recordRequest(playerName);
            }
        }
        
        // Webhooks
        if (featureManager.isFeatureEnabled("webhooks")) {
            FeatureModuleVelocity module = featureManager.getFeature("webhooks");
            if (module instanceof WebhookModuleVelocity) {
                WebhookModuleVelocity webhook = (WebhookModuleVelocity) module;
                // The pre-connect event fires before the switch, so the current server is still
                // the one being left. A player with no current server yet, as on a first join, is
                // reported as coming from "Lobby".
                String fromServer = player.getCurrentServer()
                        .map(serverConnection -> serverConnection.getServerInfo().getName())
                        .orElse("Lobby");
                webhook.notifyPlayerSwitch(playerName, fromServer, targetServer);
            }
        }
        
        logger.info("Player " + playerName + " connecting to " + targetServer);
    }
    
    @Subscribe
    public void onPlayerDisconnect(DisconnectEvent event) {
        Player player = event.getPlayer();
        String playerName = player.getUsername();
        
        if (featureManager.isFeatureEnabled("webhooks")) {
            FeatureModuleVelocity module = featureManager.getFeature("webhooks");
            if (module instanceof WebhookModuleVelocity) {
                WebhookModuleVelocity webhook = (WebhookModuleVelocity) module;
                // With no active backend connection at disconnect time, "Unknown" is sent as the
                // last server.
                String lastServer = player.getCurrentServer()
                        .map(serverConnection -> serverConnection.getServerInfo().getName())
                        .orElse("Unknown");
                webhook.notifyPlayerDisconnect(playerName, lastServer);
            }
        }
        
        if (featureManager.isFeatureEnabled("rate-limiting")) {
            FeatureModuleVelocity module = featureManager.getFeature("rate-limiting");
            if (module instanceof RateLimiterModuleVelocity) {
                RateLimiterModuleVelocity rateLimiter = (RateLimiterModuleVelocity) module;
                // This asks the limiter to drop the state it holds under this username once the
                // player leaves the proxy.
                rateLimiter.clearPlayer(playerName);
            }
        }
        
        logger.info("Player " + playerName + " disconnected");
    }

    @Subscribe
    public void onKicked(KickedFromServerEvent event) {
        // When this flag reads false, no result is set and the kick keeps Velocity's default
        // handling.
        if (!plugin.getConfig().getBoolean(true, "features", "reconnect-system", "enabled")) {
            return;
        }

        Optional<Component> reason = event.getServerKickReason();
        if (reason.isPresent()) {
            // The reason is serialized to legacy section-sign text, stripped of color and format
            // codes, and lowercased; keywords are lowercased too, so matching ignores case. For
            // example, "§cServer Restarting" becomes "server restarting", which matches a keyword
            // "Restart".
            String plainReason = LegacyComponentSerializer.legacySection().serialize(reason.get())
                    .replaceAll("(?i)§[0-9A-FK-OR]", "").toLowerCase();
            
            List<String> keywords = plugin.getConfig().getStringList("features", "reconnect-system", "reconnect-keywords");
            
            // If the kick has no reason, the list is null, or no keyword matches, no result is set
            // and the default kick handling applies.
            if (keywords != null) {
                // Keywords are tried in config order, and only the first match is applied and
                // logged.
                for (String keyword : keywords) {
                    if (plainReason.contains(keyword.toLowerCase())) {
                        // Redirect the player back to the server that kicked them
                        event.setResult(KickedFromServerEvent.RedirectPlayer.create(event.getServer()));
                        logger.info("Reconnecting player " + event.getPlayer().getUsername() + " to " + event.getServer().getServerInfo().getName() + " (Kick reason match: " + keyword + ")");
                        return;
                    }
                }
            }
        }
    }
}
