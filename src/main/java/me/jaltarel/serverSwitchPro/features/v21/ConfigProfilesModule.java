/*
 * Saves the current plugin config as a flat YAML file in the data folder's profiles directory and
 * can later merge such a file back into the live config. saveProfile writes every leaf value.
 * loadProfile sets each leaf from the file onto the config, saves it, then reloads it from disk,
 * so keys absent from the profile keep their current values.
 */
package me.jaltarel.serverSwitchPro.features.v21;

import java.io.File;
import java.io.IOException;

import me.jaltarel.serverSwitchPro.Main;
import me.jaltarel.serverSwitchPro.features.FeatureModule;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Config Profiles: named config snapshots stored under
 * profiles/<name>.yml in the plugin's data folder. Loading a
 * profile copies its keys into the live config and reloads.
 */
public class ConfigProfilesModule implements FeatureModule {
    private final Main plugin;

    public ConfigProfilesModule(Main plugin) { this.plugin = plugin; }

    @Override
    public void initialize() { plugin.getLogger().info("Config Profiles initialized"); }

    @Override
    public void disable() {}

    @Override
    public String getName() { return "Config Profiles"; }

    public boolean loadProfile(String name) {
        File f = new File(plugin.getDataFolder(), "profiles/" + name + ".yml");
        // A missing file returns false without touching the config.
        if (!f.exists()) return false;
        YamlConfiguration profile = YamlConfiguration.loadConfiguration(f);
        for (String key : profile.getKeys(true)) {
            // Section keys are skipped because their leaves also appear in getKeys(true); setting
            // a section would replace its whole subtree.
            if (profile.isConfigurationSection(key)) continue;
            plugin.getConfig().set(key, profile.get(key));
        }
        // Saving must come before reloading: reloadConfig rereads the file, so without saveConfig
        // the merged values would be lost.
        plugin.saveConfig();
        plugin.reloadConfig();
        return true;
    }

    public boolean saveProfile(String name) {
        File dir = new File(plugin.getDataFolder(), "profiles");
        // Returns false before any write when the directory is absent and cannot be created.
        if (!dir.exists() && !dir.mkdirs()) return false;
        File f = new File(dir, name + ".yml");
        try {
            YamlConfiguration profile = new YamlConfiguration();
            for (String key : plugin.getConfig().getKeys(true)) {
                if (!plugin.getConfig().isConfigurationSection(key)) {
                    profile.set(key, plugin.getConfig().get(key));
                }
            }
            profile.save(f);
            return true;
        } catch (IOException e) {
            // An IOException from save is logged and turned into false, though the profiles
            // directory may already exist by then.
            plugin.getLogger().warning("Failed to save profile: " + e.getMessage());
            return false;
        }
    }
}
