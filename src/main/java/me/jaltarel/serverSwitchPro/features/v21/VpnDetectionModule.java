/*
 * Flags a client address as suspicious when it starts with a configured prefix or matches a fixed
 * text pattern. The prefix list is loaded once in initialize, so config changes take effect only
 * when initialize runs again.
 */
package me.jaltarel.serverSwitchPro.features.v21;

import java.util.List;

import me.jaltarel.serverSwitchPro.Main;
import me.jaltarel.serverSwitchPro.features.FeatureModule;

public class VpnDetectionModule implements FeatureModule {
    private final Main plugin;
    private List<String> blockedPrefixes;

    public VpnDetectionModule(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public void initialize() {
        blockedPrefixes = V21FeatureSupport.cfgList(plugin, "vpn-detection", "blocked-ip-prefixes");
        plugin.getLogger().info("VPN Detection initialized");
    }

    @Override
    public void disable() {
    }

    @Override
    public String getName() {
        return "VPN Detection";
    }

    public boolean isSuspicious(String ip) {
        if (ip == null) {
            return false;
        }
        for (String prefix : blockedPrefixes) {
            if (ip.startsWith(prefix)) {
                return true;
            }
        }
        return ip.contains("tor") || ip.endsWith(".onion");
    }
}
