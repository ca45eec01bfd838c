/*
 * Tracks which servers are under maintenance in an in-memory set, seeded from the config on
 * initialize. setMaintenance changes the set, writes the whole set back to
 * features.maintenance-mode.servers and then saves the config. Lookups are exact, case-sensitive
 * string matches.
 */
package me.jaltarel.serverSwitchPro.features.v21;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.jaltarel.serverSwitchPro.Main;
import me.jaltarel.serverSwitchPro.features.FeatureModule;

public class MaintenanceModeModule implements FeatureModule {
    private final Main plugin;
    private final Set<String> maintenanceServers = new HashSet<>();

    public MaintenanceModeModule(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public void initialize() {
        // addAll adds to existing entries instead of replacing them, so a second initialize relies
        // on disable having cleared the set first.
        maintenanceServers.addAll(V21FeatureSupport.cfgList(plugin, "maintenance-mode", "servers"));
        plugin.getLogger().info("Maintenance Mode initialized (" + maintenanceServers.size() + " servers)");
    }

    @Override
    public void disable() {
        maintenanceServers.clear();
    }

    @Override
    public String getName() { return "Maintenance Mode"; }

    public boolean isInMaintenance(final String server) {
        return maintenanceServers.contains(server);
    }

    public void setMaintenance(final String server, final boolean enabled) {
        if (enabled) maintenanceServers.add(server);
        else maintenanceServers.remove(server);

        final List<String> list = new ArrayList<>(maintenanceServers);
        plugin.getConfig().set("features.maintenance-mode.servers", list);
        plugin.saveConfig();
    }

    public Set<String> getMaintenanceServers() {
        // Returns a copy, so callers cannot change the tracked set.
        return new HashSet<>(maintenanceServers);
    }
}
