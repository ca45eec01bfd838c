package me.jaltarel.serverSwitchProVelocity.features;

/**
 * Feature modules for Velocity
 * Each feature is a modular component that can be enabled/disabled via config
 */
public interface FeatureModuleVelocity {
    /**
     * The manager calls initialize after storing an enabled module, and disable at shutdown.
     */
    void initialize();
    void disable();
    String getName();
}
