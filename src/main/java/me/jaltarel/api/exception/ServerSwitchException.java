/*
 * Signals a failed player switch. Both constructors build "Failed to switch player 'p' to 's':
 * message", so player "a", server "hub" and message "offline" give "Failed to switch player 'a' to
 * 'hub': offline". Both names are also kept in fields, so callers can read them without parsing
 * the message.
 */
package me.jaltarel.api.exception;

/**
 * Exception thrown when switching a player to a server fails.
 */
public class ServerSwitchException extends ServerSwitchProException {
    private final String playerName;
    private final String targetServer;

    public ServerSwitchException(String playerName, String targetServer, String message) {
        super("Failed to switch player '" + playerName + "' to '" + targetServer + "': " + message);
        this.playerName = playerName;
        this.targetServer = targetServer;
    }

    public ServerSwitchException(String playerName, String targetServer, String message, Throwable cause) {
        super("Failed to switch player '" + playerName + "' to '" + targetServer + "': " + message, cause);
        this.playerName = playerName;
        this.targetServer = targetServer;
    }

    public String getPlayerName() {
        return playerName;
    }

    public String getTargetServer() {
        return targetServer;
    }
}
