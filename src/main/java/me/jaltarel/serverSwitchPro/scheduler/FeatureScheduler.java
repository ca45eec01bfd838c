package me.jaltarel.serverSwitchPro.scheduler;

import me.jaltarel.serverSwitchPro.Main;
import me.jaltarel.serverSwitchPro.features.CapacityManagementModule;
import me.jaltarel.serverSwitchPro.features.FeatureManager;
import me.jaltarel.serverSwitchPro.features.WebhookModule;
import me.jaltarel.serverSwitchPro.features.v21.AutoScalingModule;

import org.bukkit.Bukkit;

/**
 * Starts the repeating feature tasks: once a minute, each server that capacity-management tracks is
 * checked; a server without capacity is reported to the webhooks, and auto-scaling gets its load as a
 * share of full (0.0 - 1.0).
 */
public class FeatureScheduler {
    private final Main plugin;
    private final FeatureManager featureManager;

    public FeatureScheduler(Main plugin, FeatureManager featureManager) {
        this.plugin = plugin;
        this.featureManager = featureManager;
    }

    public void startSchedulers() {
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::checkCapacity, 20 * 60, 20 * 60);
    }

    private void checkCapacity() {
        if (!(featureManager.getFeature("capacity-management") instanceof CapacityManagementModule capacity)) {
            return;
        }
        for (CapacityManagementModule.ServerCapacity server : capacity.getAllCapacities()) {
            if (featureManager.getFeature("webhooks") instanceof WebhookModule webhooks
                    && !capacity.hasCapacity(server.serverName)) {
                webhooks.notifyCapacityWarning(server.serverName, server.getLoadPercentage());
            }
            if (featureManager.getFeature("auto-scaling") instanceof AutoScalingModule autoScaling) {
                autoScaling.notifyHighLoad(server.serverName, server.getLoadPercentage() / 100.0);
            }
        }
    }
}
