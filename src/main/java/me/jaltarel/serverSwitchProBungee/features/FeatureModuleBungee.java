/*
 * Lifecycle contract every feature module implements: setup, teardown and a display name.
 */
package me.jaltarel.serverSwitchProBungee.features;

public interface FeatureModuleBungee {

    void initialize();

    void disable();

    String getName();
}
