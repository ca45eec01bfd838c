/*
 * Feature module that, on initialize, looks up a loaded plugin named PlaceholderAPI and logs
 * whether it was found; it registers nothing, so disable has nothing to undo.
 */
package me.jaltarel.serverSwitchPro.features.v21;

import me.jaltarel.serverSwitchPro.Main;
import me.jaltarel.serverSwitchPro.features.FeatureModule;

import org.bukkit.Bukkit;

/**
 * PlaceholderAPI hook: reports whether PlaceholderAPI is installed.
 */
public class PlaceholderApiModule implements FeatureModule {
    private final Main plugin;

    public PlaceholderApiModule(Main plugin) { this.plugin = plugin; }

    @Override
    public void initialize() {
        // The lookup runs once per initialize, so a plugin installed later is not seen until then.
        boolean installed = Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null;
        plugin.getLogger().info("PlaceholderAPI hook: " + (installed ? "PlaceholderAPI detected" : "not installed"));
    }

    @Override
    public void disable() {}

    @Override
    public String getName() { return "PlaceholderAPI Hook"; }
}
