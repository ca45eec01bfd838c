/*
 * Immutable event holding the suspended feature's name and the reason text given for it, both set
 * once in the constructor and only read back through the getters.
 */
package me.jaltarel.api.event;

/**
 * Fired when a feature is suspended through the API.
 */
public class FeatureSuspendedEvent extends ServerSwitchAPIEvent {
    private final String featureName;
    private final String reason;

    public FeatureSuspendedEvent(String featureName, String reason) {
        this.featureName = featureName;
        this.reason = reason;
    }

    public String getFeatureName() {
        return featureName;
    }

    public String getReason() {
        return reason;
    }
}
