/*
 * Immutable event holding the resumed feature's name and the reason text given for it, both set
 * once in the constructor and only read back through the getters.
 */
package me.jaltarel.api.event;

/**
 * Fired when a feature is resumed through the API.
 */
public class FeatureResumedEvent extends ServerSwitchAPIEvent {
    private final String featureName;
    private final String reason;

    public FeatureResumedEvent(String featureName, String reason) {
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
