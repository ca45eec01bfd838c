/*
 * Immutable event for one anomaly flag, holding the player, a type label, a text description and a
 * severity, all fixed at construction; isHighSeverity compares the stored severity with 0.70.
 */
package me.jaltarel.api.event;

/**
 * Fired when anomaly detection flags a player. Severity runs from 0.0 to 1.0; above 0.70 it is high.
 */
public class AnomalyDetectedEvent extends ServerSwitchAPIEvent {
    private final String playerName;
    private final String anomalyType;
    private final String description;
    private final double severity;

    public AnomalyDetectedEvent(String playerName, String anomalyType, String description, double severity) {
        this.playerName = playerName;
        this.anomalyType = anomalyType;
        this.description = description;
        this.severity = severity;
    }

    public String getPlayerName() {
        return playerName;
    }

    public String getAnomalyType() {
        return anomalyType;
    }

    public String getDescription() {
        return description;
    }

    public double getSeverity() {
        return severity;
    }

    public boolean isHighSeverity() {
        // The comparison is strict, so exactly 0.70 is not high while 0.77 is.
        return severity > 0.70;
    }
}
