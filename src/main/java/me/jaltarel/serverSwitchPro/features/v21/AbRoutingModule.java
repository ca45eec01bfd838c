/*
 * Picks a target for a named experiment by weighted random choice. initialize loads a percent per
 * variant name from the config into a map. pickVariant then walks an experiment's keys, adding
 * each key's percent to a running sum until a roll from 0 to 99 falls below it, and returns that
 * key's string value. disable empties the map, so picks made after it weigh every variant at 50.
 */
package me.jaltarel.serverSwitchPro.features.v21;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import me.jaltarel.serverSwitchPro.Main;
import me.jaltarel.serverSwitchPro.features.FeatureModule;

import org.bukkit.configuration.ConfigurationSection;

public class AbRoutingModule implements FeatureModule {
    private final Main plugin;
    private final Map<String, Integer> variantPercent = new HashMap<>();

    public AbRoutingModule(Main plugin) { this.plugin = plugin; }

    @Override
    public void initialize() {
        ConfigurationSection vars = plugin.getConfig().getConfigurationSection("features.ab-routing.variants");
        if (vars != null) {
            for (String key : vars.getKeys(false)) {
                variantPercent.put(key, vars.getInt(key + ".percent", 50));
            }
        }
        plugin.getLogger().info("A/B Routing initialized");
    }

    @Override
    public void disable() { variantPercent.clear(); }

    @Override
    public String getName() { return "A/B Routing"; }

    public String pickVariant(String experiment) {
        ConfigurationSection exp = plugin.getConfig()
                .getConfigurationSection("features.ab-routing.experiments." + experiment);
        if (exp == null) return null;
        // Example: variants weighted 30 and 70 give running sums 30 and 100, so a roll of 45
        // returns the second variant's value; two variants with no configured percent take 50
        // each.
        int roll = ThreadLocalRandom.current().nextInt(100), sum = 0;
        for (String v : exp.getKeys(false)) {
            sum += variantPercent.getOrDefault(v, 50);
            if (roll < sum) return exp.getString(v);
        }
        // Reached when the percents sum to less than 100 and the roll lands above them; the first
        // key's value is returned, or null if the section has no keys.
        return exp.getKeys(false).stream().findFirst().map(exp::getString).orElse(null);
    }
}
