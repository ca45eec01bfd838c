/*
 * Holds the server names listed under "features.scheduled-server-opens.servers" and gates only
 * those by a schedule. canAccess returns true for any other name and defers to
 * V21FeatureSupport.isWithinSchedule for listed ones. initialize fills the set and disable clears
 * it, so before initialize or after disable every server is allowed.
 */
package me.jaltarel.serverSwitchPro.features.v21;

import java.util.HashSet;
import java.util.Set;

import me.jaltarel.serverSwitchPro.Main;
import me.jaltarel.serverSwitchPro.features.FeatureModule;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Scheduled Server Opens
 */
public class ScheduledServerOpensModule implements FeatureModule {

    private final Main plugin;
    private final Set<String> scheduledServers = new HashSet<>();

    public ScheduledServerOpensModule(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public void initialize() {
        ConfigurationSection section = plugin.getConfig()
                .getConfigurationSection("features.scheduled-server-opens.servers");
        if (section != null) {
            // getKeys(false) takes only the direct children, so each server's nested settings are
            // not added as names.
            scheduledServers.addAll(section.getKeys(false));
        }
        plugin.getLogger().info("Scheduled Server Opens initialized");
    }

    @Override
    public void disable() {
        scheduledServers.clear();
    }

    @Override
    public String getName() {
        return "Scheduled Server Opens";
    }

    public boolean canAccess(String server) {
        // The match is exact and case-sensitive, because names are plain strings in a HashSet.
        if (!scheduledServers.contains(server)) {
            return true;
        }
        return V21FeatureSupport.isWithinSchedule(plugin, "scheduled-server-opens");
    }
}
