package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import net.kyori.adventure.text.Component;

import java.util.Optional;

/** Stand-in for Velocity's KickedFromServerEvent: a server kicked a player; the result says what the proxy does next. */
public final class KickedFromServerEvent {
    private final Player player;
    private final RegisteredServer server;
    private final Component serverKickReason;
    private ServerKickResult result;

    /**
     * Unlike Velocity's constructor, this one takes no flag for a kick during the first connect,
     * and the event offers no kickedDuringServerConnect() and no Notify result.
     */
    public KickedFromServerEvent(Player player, RegisteredServer server, Component serverKickReason, ServerKickResult result) {
        this.player = player;
        this.server = server;
        this.serverKickReason = serverKickReason;
        this.result = result;
    }

    public Player getPlayer() {
        return player;
    }

    public RegisteredServer getServer() {
        return server;
    }

    public Optional<Component> getServerKickReason() {
        return Optional.ofNullable(serverKickReason);
    }

    public ServerKickResult getResult() {
        return result;
    }

    public void setResult(ServerKickResult result) {
        this.result = result;
    }

    /** What happens to the kicked player. */
    public interface ServerKickResult {
    }

    /** The player leaves the proxy with a reason. */
    public static final class DisconnectPlayer implements ServerKickResult {
        private final Component reason;

        private DisconnectPlayer(Component reason) {
            this.reason = reason;
        }

        public static DisconnectPlayer create(Component reason) {
            return new DisconnectPlayer(reason);
        }

        public Component getReason() {
            return reason;
        }
    }

    /** The player is sent to another (or the same) server. */
    public static final class RedirectPlayer implements ServerKickResult {
        private final RegisteredServer server;

        private RedirectPlayer(RegisteredServer server) {
            this.server = server;
        }

        public static RedirectPlayer create(RegisteredServer server) {
            return new RedirectPlayer(server);
        }

        public RegisteredServer getServer() {
            return server;
        }
    }
}
