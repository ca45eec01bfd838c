package org.bukkit.event.player;

import java.net.InetAddress;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/** Stand-in for Bukkit's PlayerLoginEvent: a player logging in from an address; handlers may refuse it. */
public class PlayerLoginEvent extends PlayerEvent {
    /**
     * Unlike Bukkit's, this list holds no handlers (PluginManager keeps them), and there is no
     * static getHandlerList, getHostname or allow method.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final InetAddress address;
    private Result result = Result.ALLOWED;
    private String message = "";

    public enum Result {
        ALLOWED, KICK_FULL, KICK_BANNED, KICK_WHITELIST, KICK_OTHER
    }

    public PlayerLoginEvent(Player player, InetAddress address) {
        super(player);
        this.address = address;
    }

    public InetAddress getAddress() {
        return address;
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    public String getKickMessage() {
        return message;
    }

    public void setKickMessage(String message) {
        this.message = message;
    }

    public void disallow(Result result, String message) {
        this.result = result;
        this.message = message;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }
}
