/*
 * Static helpers that read the plugin config on each call: a maintenance-list lookup, a fallback
 * lookup that picks the first entry of the chain keyed by the server name, and a config-gated log
 * line. Each gives its neutral result (false, the same name, or nothing logged) when its feature
 * flag is off or missing.
 */
package me.jaltarel.serverSwitchProBungee.listeners;

import java.util.List;

import me.jaltarel.serverSwitchProBungee.Main;

import net.md_5.bungee.config.Configuration;

/**
 * Bridges config-driven features into BungeeCord.
 */
public final class V21BungeeBridge {
    private V21BungeeBridge() {}

    public static boolean isMaintenance(Main plugin, String serverName) {
        Configuration cfg = plugin.getConfig();
        if (!cfg.getBoolean("features.maintenance-mode.enabled", false)) return false;
        List<String> names = cfg.getStringList("features.maintenance-mode.servers");
        return names.contains(serverName);
    }

    public static String resolveFallback(Main plugin, String serverName) {
        Configuration cfg = plugin.getConfig();
        if (!cfg.getBoolean("features.fallback-chain.enabled", false)) return serverName;
        List<String> chain = cfg.getStringList("features.fallback-chain.chains." + serverName);
        // An empty or missing chain leaves the name unchanged.
        if (chain != null && !chain.isEmpty()) return chain.get(0);
        return serverName;
    }

    // Only logs the message; no actual Redis connection is made
    public static void publishRedis(Main plugin, String msg) {
        if (!plugin.getConfig().getBoolean("features.redis-pubsub.enabled", false)) return;
        plugin.getLogger().info("[Redis] " + msg);
    }
}
