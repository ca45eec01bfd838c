/*
 * Gates server access on a Bukkit permission node and keeps no state of its own.
 */
package me.jaltarel.serverSwitchPro.features.v21;

import me.jaltarel.serverSwitchPro.Main;
import me.jaltarel.serverSwitchPro.features.FeatureModule;

import org.bukkit.entity.Player;

public class LuckPermsSyncModule implements FeatureModule {
    private final Main plugin;

    public LuckPermsSyncModule(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public void initialize() {
        plugin.getLogger().info("LuckPerms Sync initialized");
    }

    @Override
    public void disable() { }

    @Override
    public String getName() { return "LuckPerms Sync"; }

    public boolean canAccessServer(final Player player, final String permission) {
        // A null or empty permission means the server has no requirement, so every player is
        // allowed.
        if (permission == null || permission.isEmpty()) return true;
        return player.hasPermission(permission);
    }
}
