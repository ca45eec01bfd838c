/*
 * Chooses a reachable server by trying the requested one first and then its configured
 * alternatives in order. A predicate passed in by the caller decides availability. initialize
 * fills a map from lowercased server name to its alternative list, and disable clears it.
 */
package me.jaltarel.serverSwitchPro.features.v21;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import me.jaltarel.serverSwitchPro.Main;
import me.jaltarel.serverSwitchPro.features.FeatureModule;

import org.bukkit.configuration.ConfigurationSection;

public class FallbackChainModule implements FeatureModule {
    private final Main plugin;
    private final Map<String, List<String>> chains = new HashMap<>();

    public FallbackChainModule(Main plugin) { this.plugin = plugin; }

    @Override
    public void initialize() {
        ConfigurationSection cfg = plugin.getConfig()
                .getConfigurationSection("features.fallback-chain.chains");
        if (cfg != null) {
            for (String server : cfg.getKeys(false)) {
                chains.put(server.toLowerCase(), cfg.getStringList(server));
            }
        }
        plugin.getLogger().info("Fallback Chain initialized");
    }

    @Override
    public void disable() { chains.clear(); }

    @Override
    public String getName() { return "Fallback Chain"; }

    public String resolveTarget(String requested, Predicate<String> isAvailable) {
        // The requested name is tested as given, but the chain lookup is lowercased, so "Lobby"
        // and "lobby" share one chain.
        if (isAvailable.test(requested)) return requested;
        List<String> chain = chains.get(requested.toLowerCase());
        if (chain == null) return requested;
        for (String alt : chain) {
            if (isAvailable.test(alt)) return alt;
        }
        // With no chain or nothing available the request comes back unchanged. Example: chain
        // lobby: [hub1, hub2] with only hub2 up returns hub2.
        return requested;
    }

    public List<String> getChain(String server) {
        // Returns a copy, so callers can change it without touching the stored chain; an unknown
        // server gives an empty list.
        return new ArrayList<>(chains.getOrDefault(server.toLowerCase(), new ArrayList<>()));
    }
}
