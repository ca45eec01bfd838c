package me.jaltarel.serverSwitchPro.features.v21;

import me.jaltarel.serverSwitchPro.Main;
import me.jaltarel.serverSwitchPro.features.FeatureModule;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Economy Hook: charges a Vault-backed cost for server switches.
 * Uses reflection so Vault is optional — without it switches stay free.
 */
public class EconomyHookModule implements FeatureModule {
    private final Main plugin;
    private boolean vault;

    public EconomyHookModule(Main plugin) { this.plugin = plugin; }

    @Override
    public void initialize() {
        vault = Bukkit.getPluginManager().getPlugin("Vault") != null;
        plugin.getLogger().info("Economy hook: " + (vault ? "Vault detected" : "not installed"));
    }

    @Override
    public void disable() {}

    @Override
    public String getName() { return "Economy Hook"; }

    /** Returns the withdrawal result, or true when no charge applies or the economy lookup fails. */
    public boolean charge(Player player, double amount) {
        if (!vault || amount <= 0) return true;
        try {
            Object economy = getEconomy();
            if (economy == null) return true;
            return (boolean) economy.getClass()
                    .getMethod("withdrawPlayer", Player.class, double.class)
                    .invoke(economy, player, amount);
        } catch (Exception e) {
            return false;
        }
    }

    private Object getEconomy() {
        try {
            Class<?> econClass = Class.forName("net.milkbowl.vault.economy.Economy");
            Object registration = Bukkit.getServicesManager().getRegistration(econClass);
            return registration == null ? null
                    : registration.getClass().getMethod("getProvider").invoke(registration);
        } catch (Exception e) {
            return null;
        }
    }
}
