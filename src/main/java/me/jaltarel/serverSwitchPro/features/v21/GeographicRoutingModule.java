/*
 * Maps region names from the config to server names without regard to case. initialize loads the
 * regions into a map with lowercased keys, the route methods look them up, and disable empties the
 * map.
 */
package me.jaltarel.serverSwitchPro.features.v21;

import java.util.HashMap;
import java.util.Map;

import me.jaltarel.serverSwitchPro.Main;
import me.jaltarel.serverSwitchPro.features.FeatureModule;

import org.bukkit.configuration.ConfigurationSection;

public class GeographicRoutingModule implements FeatureModule {
    private final Main plugin;
    private final Map<String, String> regionServers = new HashMap<>();

    public GeographicRoutingModule(Main plugin) { this.plugin = plugin; }

    @Override
    public void initialize() {
        ConfigurationSection cfg = plugin.getConfig()
                .getConfigurationSection("features.geographic-routing.regions");
        if (cfg != null) {
            for (String region : cfg.getKeys(false)) {
                // Lowercasing here and in routeByRegion lets a config entry EU: eu-1 match "eu"
                // and "Eu".
                regionServers.put(region.toLowerCase(), cfg.getString(region));
            }
        }
        plugin.getLogger().info("Geographic Routing initialized (" + regionServers.size() + " regions)");
    }

    @Override
    public void disable() { regionServers.clear(); }

    @Override
    public String getName() { return "Geographic Routing"; }

    public String routeByRegion(String region) {
        if (region == null) return null;
        // Null input and unknown regions both return null, leaving the choice of default to the
        // caller.
        return regionServers.get(region.toLowerCase());
    }

    public String routeByCountryCode(String countryCode) {
        // Country codes share the region map, so they route only when the config lists them as
        // region keys, such as US.
        return routeByRegion(countryCode);
    }
}
