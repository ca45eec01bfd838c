package me.jaltarel.serverSwitchPro.features;

/**
 * FeatureManager calls initialize() only for config-enabled features, and disable() when they are
 * removed.
 */
public interface FeatureModule {

    /**
     * Initialize the feature module.
     * Called when the feature is enabled.
     */
    void initialize();

    /**
     * Disable the feature module.
     * Called when the feature is disabled.
     */
    void disable();

    /**
     * Get the name of the feature.
     *
     * @return the feature name
     */
    String getName();

}
