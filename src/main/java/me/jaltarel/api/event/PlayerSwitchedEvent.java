/*
 * Immutable event recording one switch: the player's name, the server left, the server joined and
 * the reason text, all set in the constructor and read back by getters.
 */
package me.jaltarel.api.event;

/**
 * Fired when a player is switched to another server through the API.
 */
public class PlayerSwitchedEvent extends ServerSwitchAPIEvent {
    private final String playerName;
    private final String fromServer;
    private final String toServer;
    private final String reason;

    /**
     * Values are stored as passed, with no null checks and no check that the two servers differ.
     */
    public PlayerSwitchedEvent(String playerName, String fromServer, String toServer, String reason) {
        this.playerName = playerName;
        this.fromServer = fromServer;
        this.toServer = toServer;
        this.reason = reason;
    }

    public String getPlayerName() {
        return playerName;
    }

    public String getFromServer() {
        return fromServer;
    }

    public String getToServer() {
        return toServer;
    }

    public String getReason() {
        return reason;
    }
}
