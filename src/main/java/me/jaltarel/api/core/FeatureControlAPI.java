package me.jaltarel.api.core;

import java.util.List;
import java.util.Optional;

import me.jaltarel.api.exception.FeatureException;
import me.jaltarel.api.model.FeatureStatus;

/**
 * Core API for controlling ServerSwitchPro features
 * Provides methods to suspend, resume, enable, and disable features
 */
public interface FeatureControlAPI {

    /**
     * Suspends a feature temporarily
     * @param featureName the name of the feature to suspend
     * @throws FeatureException if the feature doesn't exist or is not enabled
     */
    void suspendFeature(String featureName) throws FeatureException;

    /**
     * Resumes a previously suspended feature
     * @param featureName the name of the feature to resume
     * @throws FeatureException if the feature doesn't exist or is not suspended
     */
    void resumeFeature(String featureName) throws FeatureException;

    /**
     * Checks if a feature is currently suspended
     * @param featureName the name of the feature
     * @return true if the feature is suspended, false otherwise
     */
    boolean isSuspended(String featureName);

    /**
     * Batch suspend multiple features
     * @param featureNames list of feature names to suspend
     * @return list of features that were successfully suspended
     */
    List<String> suspendFeatures(List<String> featureNames);

    /**
     * Batch resume multiple features
     * @param featureNames list of feature names to resume
     * @return list of features that were successfully resumed
     */
    List<String> resumeFeatures(List<String> featureNames);

    /**
     * Enables a previously disabled feature
     * @param featureName the name of the feature to enable
     * @throws FeatureException if the feature doesn't exist
     */
    void enableFeature(String featureName) throws FeatureException;

    /**
     * Disables a feature
     * @param featureName the name of the feature to disable
     * @throws FeatureException if the feature doesn't exist
     */
    void disableFeature(String featureName) throws FeatureException;

    /**
     * Gets the current status of a feature
     * @param featureName the name of the feature
     * @return the feature status, or empty if the feature doesn't exist
     */
    Optional<FeatureStatus> getFeatureStatus(String featureName);

    /**
     * Gets the status of all features
     * @return list of all feature statuses
     */
    List<FeatureStatus> getAllFeatureStatuses();

    /**
     * Gets all available features
     * @return list of feature names
     */
    List<String> getAvailableFeatures();

    /**
     * Gets all currently enabled features
     * @return list of enabled feature names
     */
    List<String> getEnabledFeatures();

    /**
     * Gets all currently disabled features
     * @return list of disabled feature names
     */
    List<String> getDisabledFeatures();

    /**
     * Gets all currently suspended features
     * @return list of suspended feature names
     */
    List<String> getSuspendedFeatures();

    /**
     * Checks if a feature is enabled
     * @param featureName the name of the feature
     * @return true if the feature is enabled, false otherwise
     */
    boolean isFeatureEnabled(String featureName);

    /**
     * Reloads all features
     */
    void reloadAllFeatures();

    /**
     * Toggles a feature: resumes it if suspended, suspends it if enabled, otherwise enables it
     * @param featureName the name of the feature
     * @throws FeatureException if the feature doesn't exist
     */
    void toggleFeature(String featureName) throws FeatureException;

    /**
     * Gets detailed information about a feature
     * @param featureName the name of the feature
     * @return feature information including status
     */
    Optional<String> getFeatureDetails(String featureName);

    /**
     * Gets the underlying feature module
     * @param featureName the name of the feature
     * @return the feature module, or null if not found
     */
    Object getFeatureModule(String featureName);
}
