/*
 * Signals a failed feature operation. The message gets the prefix "Feature 'name': message", and
 * the bare name is kept apart for callers; the two constructors differ only in the optional cause.
 */
package me.jaltarel.api.exception;

/**
 * Exception thrown when a feature operation fails.
 */
public class FeatureException extends ServerSwitchProException {
    private final String featureName;

    public FeatureException(String featureName, String message) {
        super("Feature '" + featureName + "': " + message);
        this.featureName = featureName;
    }

    public FeatureException(String featureName, String message, Throwable cause) {
        super("Feature '" + featureName + "': " + message, cause);
        this.featureName = featureName;
    }

    public String getFeatureName() {
        return featureName;
    }
}
