package me.jaltarel.api.model;

/**
 * Status information for a feature.
 */
public class FeatureStatus {
    
    private final String featureName;
    private final boolean enabled;
    private final boolean suspended;
    private final long enabledSince;
    private final String status;
    
    public FeatureStatus(String featureName, boolean enabled, boolean suspended, long enabledSince, String status) {
        this.featureName = featureName;
        this.enabled = enabled;
        this.suspended = suspended;
        this.enabledSince = enabledSince;
        this.status = status;
    }
    
    /**
     * Get the feature name.
     */
    public String getFeatureName() {
        return featureName;
    }
    
    /**
     * Check if feature is enabled.
     */
    public boolean isEnabled() {
        return enabled;
    }
    
    /**
     * Check if feature is suspended.
     */
    public boolean isSuspended() {
        return suspended;
    }
    
    /**
     * Get the timestamp when feature was enabled.
     */
    public long getEnabledSince() {
        return enabledSince;
    }
    
    /**
     * Get feature status description.
     */
    public String getStatus() {
        return status;
    }
    
    /**
     * Get status description for display.
     */
    public String getStatusDescription() {
        // Disabled is checked first, so a feature that is both disabled and suspended reports
        // DISABLED.
        if (!enabled) {
            return "DISABLED";
        } else if (suspended) {
            return "SUSPENDED";
        } else {
            return "ACTIVE";
        }
    }
    
    @Override
    public String toString() {
        // This prints the derived description, not the stored status field, and leaves out
        // enabledSince.
        return "FeatureStatus{" +
                "featureName='" + featureName + '\'' +
                ", enabled=" + enabled +
                ", suspended=" + suspended +
                ", status='" + getStatusDescription() + '\'' +
                '}';
    }
}
