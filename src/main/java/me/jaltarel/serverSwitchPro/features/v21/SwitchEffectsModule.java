/*
 * Plays a configured sound at the player's location and shows a configured title with a fixed
 * "Welcome!" subtitle, unless "switch-effects.enabled" is false. Config is read on every call, and
 * the module keeps no state of its own.
 */
package me.jaltarel.serverSwitchPro.features.v21;

import me.jaltarel.serverSwitchPro.Main;
import me.jaltarel.serverSwitchPro.features.FeatureModule;

import org.bukkit.Sound;
import org.bukkit.entity.Player;

/**
 * Switch Effects
 * Plays a sound and shows a title when a player switches or joins.
 */
public class SwitchEffectsModule implements FeatureModule {

    private final Main plugin;

    public SwitchEffectsModule(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public void initialize() {
        plugin.getLogger().info("Switch Effects initialized");
    }

    @Override
    public void disable() {
    }

    @Override
    public String getName() {
        return "Switch Effects";
    }

    public void playSwitchEffect(Player player) {
        if (!V21FeatureSupport.cfgBool(plugin, "switch-effects", "enabled", true)) {
            return;
        }
        // The name must match a Sound enum constant exactly. Otherwise valueOf throws
        // IllegalArgumentException, and the catch falls back to ENTITY_ENDERMAN_TELEPORT.
        String soundName = V21FeatureSupport.cfg(plugin, "switch-effects", "sound", "ENTITY_ENDERMAN_TELEPORT");
        try {
            // Volume 1.0 and pitch 1.0.
            player.playSound(player.getLocation(), Sound.valueOf(soundName), 1.0f, 1.0f);
        } catch (IllegalArgumentException ignored) {
            player.playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 1.0f, 1.0f);
        }
        String title = V21FeatureSupport.cfg(plugin, "switch-effects", "title", "\u00a7bServer Switch");
        // The timings are in ticks: fade-in 5, stay 30, fade-out 10, that is 0.25 s, 1.5 s and 0.5
        // s.
        player.sendTitle(title, "\u00a77Welcome!", 5, 30, 10);
    }
}
