/*
 * Tracks and changes feature state for API callers on top of a FeatureManager, which owns the
 * modules and answers whether a name is known or enabled. Suspension is a state only this class
 * records: suspending disables the module and adds its name to a set, and resuming re-initializes
 * it and removes the name, each firing a Bukkit event. Enable, disable and reload also clear names
 * from that set, so a feature touched by them can no longer be resumed. The status, listing,
 * toggle and details methods combine the manager's enabled flag with that set.
 */
package me.jaltarel.api.core.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import me.jaltarel.api.core.FeatureControlAPI;
import me.jaltarel.api.event.FeatureResumedEvent;
import me.jaltarel.api.event.FeatureSuspendedEvent;
import me.jaltarel.api.exception.FeatureException;
import me.jaltarel.api.model.FeatureStatus;
import me.jaltarel.serverSwitchPro.Main;
import me.jaltarel.serverSwitchPro.features.FeatureManager;
import me.jaltarel.serverSwitchPro.features.FeatureModule;

import org.bukkit.Bukkit;

/**
 * Implementation of FeatureControlAPI
 */
public class FeatureControlAPIImpl implements FeatureControlAPI {

    private final Main plugin;
    private final FeatureManager featureManager;
    /**
     * Names suspended through this class. Membership is the only source of the suspended state
     * reported by the status and listing methods here, and resumeFeature refuses any name not in
     * it.
     */
    private final Set<String> suspendedFeatures = new HashSet<>();

    public FeatureControlAPIImpl(Main plugin, FeatureManager featureManager) {
        this.plugin = plugin;
        this.featureManager = featureManager;
    }

    @Override
    public void suspendFeature(String featureName) throws FeatureException {
        // Only a feature the manager reports enabled can be suspended; an unknown or disabled name
        // fails here, before the module lookup.
        if (!featureManager.isFeatureEnabled(featureName)) {
            throw new FeatureException(featureName, "Feature is not enabled or does not exist");
        }

        FeatureModule module = featureManager.getFeature(featureName);
        if (module == null) {
            throw new FeatureException(featureName, "Feature module not found");
        }

        // Suspend by disabling the feature
        module.disable();
        // Recorded only after disable() returns, so if disabling throws, the name is not marked
        // suspended and no event fires.
        suspendedFeatures.add(featureName);

        Bukkit.getPluginManager().callEvent(new FeatureSuspendedEvent(featureName, "API Suspend"));
        plugin.getLogger().info("Feature suspended: " + featureName);
    }

    @Override
    public void resumeFeature(String featureName) throws FeatureException {
        // Checked against this class's own set rather than the manager, so a feature disabled by
        // any other route cannot be resumed here.
        if (!suspendedFeatures.contains(featureName)) {
            throw new FeatureException(featureName, "Feature is not suspended");
        }

        FeatureModule module = featureManager.getFeature(featureName);
        if (module == null) {
            throw new FeatureException(featureName, "Feature module not found");
        }

        // Resume by re-initializing the feature
        module.initialize();
        // Removed only after initialize() returns; if it throws, the feature stays marked
        // suspended and can be resumed again.
        suspendedFeatures.remove(featureName);

        Bukkit.getPluginManager().callEvent(new FeatureResumedEvent(featureName, "API Resume"));
        plugin.getLogger().info("Feature resumed: " + featureName);
    }

    @Override
    public boolean isSuspended(String featureName) {
        return suspendedFeatures.contains(featureName);
    }

    @Override
    public List<String> suspendFeatures(List<String> featureNames) {
        // Each name is tried on its own: a failure is logged as a warning and skipped, and the
        // returned list holds only the names that succeeded, in input order. An empty input gives
        // an empty list.
        List<String> result = new ArrayList<>();
        for (String name : featureNames) {
            try {
                suspendFeature(name);
                result.add(name);
            } catch (FeatureException e) {
                plugin.getLogger().warning("Failed to suspend feature " + name + ": " + e.getMessage());
            }
        }
        return result;
    }

    @Override
    public List<String> resumeFeatures(List<String> featureNames) {
        // Same pattern as suspendFeatures, with resumeFeature's rule that only names in the
        // suspended set succeed.
        List<String> result = new ArrayList<>();
        for (String name : featureNames) {
            try {
                resumeFeature(name);
                result.add(name);
            } catch (FeatureException e) {
                plugin.getLogger().warning("Failed to resume feature " + name + ": " + e.getMessage());
            }
        }
        return result;
    }

    @Override
    public void enableFeature(String featureName) throws FeatureException {
        FeatureModule module = featureManager.getFeature(featureName);
        if (module == null) {
            throw new FeatureException(featureName, "Feature does not exist");
        }

        module.initialize();
        // Clearing the mark means the feature is no longer reported SUSPENDED and can no longer be
        // resumed.
        suspendedFeatures.remove(featureName);
        plugin.getLogger().info("Feature enabled: " + featureName);
    }

    @Override
    public void disableFeature(String featureName) throws FeatureException {
        FeatureModule module = featureManager.getFeature(featureName);
        if (module == null) {
            throw new FeatureException(featureName, "Feature does not exist");
        }

        module.disable();
        // Disabling also drops any suspension, so from here the feature is reported by its enabled
        // flag alone, never as SUSPENDED.
        suspendedFeatures.remove(featureName);
        plugin.getLogger().info("Feature disabled: " + featureName);
    }

    @Override
    public Optional<FeatureStatus> getFeatureStatus(String featureName) {
        // Every known feature has a status, DISABLED when it is not loaded; unknown names give empty.
        if (!featureManager.isValidFeature(featureName)) {
            return Optional.empty();
        }

        boolean enabled = featureManager.isFeatureEnabled(featureName);
        boolean suspended = suspendedFeatures.contains(featureName);

        // Suspended wins over enabled in the description: enabled=true with suspended=true gives
        // SUSPENDED, enabled=true with suspended=false gives ACTIVE. The timestamp is the time of
        // this call, not of the last change.
        FeatureStatus status = new FeatureStatus(
                featureName,
                enabled,
                suspended,
                System.currentTimeMillis(),
                suspended ? "SUSPENDED" : (enabled ? "ACTIVE" : "DISABLED")
        );
        
        return Optional.of(status);
    }

    @Override
    public List<FeatureStatus> getAllFeatureStatuses() {
        List<FeatureStatus> result = new ArrayList<>();
        // Statuses follow the manager's name-set order; a listed name that the manager does not
        // report valid gets an empty status and is left out.
        Set<String> features = featureManager.getFeatureNames();
        
        for (String feature : features) {
            Optional<FeatureStatus> status = getFeatureStatus(feature);
            if (status.isPresent()) {
                result.add(status.get());
            }
        }
        
        return result;
    }

    @Override
    public List<String> getAvailableFeatures() {
        return new ArrayList<>(featureManager.getFeatureNames());
    }

    @Override
    public List<String> getEnabledFeatures() {
        List<String> enabled = new ArrayList<>();
        Set<String> features = featureManager.getFeatureNames();
        
        for (String feature : features) {
            // A suspended name is excluded even if the manager still reports it enabled, so this
            // list and getSuspendedFeatures do not overlap.
            if (featureManager.isFeatureEnabled(feature) && !suspendedFeatures.contains(feature)) {
                enabled.add(feature);
            }
        }
        
        return enabled;
    }

    @Override
    public List<String> getDisabledFeatures() {
        List<String> disabled = new ArrayList<>();
        Set<String> features = featureManager.getFeatureNames();
        
        for (String feature : features) {
            if (!featureManager.isFeatureEnabled(feature)) {
                disabled.add(feature);
            }
        }
        
        return disabled;
    }

    @Override
    public List<String> getSuspendedFeatures() {
        return new ArrayList<>(suspendedFeatures);
    }

    @Override
    public boolean isFeatureEnabled(String featureName) {
        return featureManager.isFeatureEnabled(featureName);
    }

    @Override
    public void reloadAllFeatures() {
        featureManager.reloadAllFeatures();
        // After a reload no name stays marked, so resumeFeature fails for every feature until it
        // is suspended again.
        suspendedFeatures.clear();
        plugin.getLogger().info("All features reloaded");
    }

    @Override
    public void toggleFeature(String featureName) throws FeatureException {
        // Order matters: the suspended check comes first so a suspended feature is resumed rather
        // than suspended again or re-enabled. A name that is neither suspended nor enabled goes to
        // enableFeature, which throws only when the module is missing.
        if (isSuspended(featureName)) {
            resumeFeature(featureName);
        } else if (isFeatureEnabled(featureName)) {
            suspendFeature(featureName);
        } else {
            enableFeature(featureName);
        }
    }

    @Override
    public Optional<String> getFeatureDetails(String featureName) {
        Optional<FeatureStatus> status = getFeatureStatus(featureName);
        if (!status.isPresent()) {
            return Optional.empty();
        }

        FeatureStatus fs = status.get();
        StringBuilder details = new StringBuilder();
        details.append("Feature: ").append(featureName).append("\n");
        details.append("Status: ").append(fs.getStatusDescription()).append("\n");
        details.append("Enabled: ").append(fs.isEnabled()).append("\n");
        details.append("Suspended: ").append(fs.isSuspended()).append("\n");

        return Optional.of(details.toString());
    }

    @Override
    public Object getFeatureModule(String featureName) {
        // Return the actual FeatureModule from the FeatureManager
        return featureManager.getFeature(featureName);
    }
}
