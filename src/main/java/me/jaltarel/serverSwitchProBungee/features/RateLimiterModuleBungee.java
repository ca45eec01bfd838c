/*
 * Tracks per-player switch counts in fixed one-minute windows plus a minimum gap between switches.
 * Callers check with canSwitch, then call recordSwitch only after the switch succeeds, because the
 * check itself never counts anything.
 */
package me.jaltarel.serverSwitchProBungee.features;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.jaltarel.serverSwitchProBungee.Main;

public class RateLimiterModuleBungee implements FeatureModuleBungee {

    private final Main plugin;
    private final Map<String, RateLimitData> playerLimits;
    private int maxSwitchesPerMinute;
    private int cooldownSeconds;

    static class RateLimitData {

        int switches = 0;
        /**
         * Window start; the counter resets only when canSwitch runs more than 60000 ms after this
         * moment, since recordSwitch never touches it.
         */
        long lastReset = System.currentTimeMillis();
        long lastSwitch = 0;        // Track last switch time separately
    }

    public RateLimiterModuleBungee(Main plugin) {
        this.plugin = plugin;
        this.playerLimits = new ConcurrentHashMap<>();
    }

    @Override
    public void initialize() {
        // initialize must run before canSwitch: until then both limits are 0, and the test 0
        // switches >= 0 makes every check fail.
        this.maxSwitchesPerMinute = plugin.getConfig().getInt("features.rate-limiting.max-switches-per-minute", 10);
        this.cooldownSeconds = plugin.getConfig().getInt("features.rate-limiting.cooldown-seconds", 2);
        plugin.getLogger().info("Rate Limiter initialized - Max " + maxSwitchesPerMinute + " switches/minute");
    }

    @Override
    public void disable() {
        playerLimits.clear();
    }

    @Override
    public String getName() {
        return "Rate Limiter";
    }

    public boolean canSwitch(String playerName) {
        // A new player's lastSwitch of 0 lies far outside any cooldown, so their first check
        // passes.
        RateLimitData data = playerLimits.computeIfAbsent(playerName, k -> new RateLimitData());

        // Reset counter if minute has passed
        long now = System.currentTimeMillis();
        // With the defaults, 10 recorded switches inside one window block further checks until
        // more than 60000 ms after lastReset, when the count drops back to 0.
        if (now - data.lastReset > 60000) {
            data.switches = 0;
            data.lastReset = now;
        }

        // Check cooldown BEFORE incrementing
        if (now - data.lastSwitch < (cooldownSeconds * 1000)) {
            return false;       // Still in cooldown
        }

        // Check rate limit without incrementing
        if (data.switches >= maxSwitchesPerMinute) {
            return false;       // Exceeded rate limit
        }

        // Player can switch - don't increment here
        return true;
    }

    public void recordSwitch(String playerName) {
        // Increment AFTER a successful switch
        RateLimitData data = playerLimits.computeIfAbsent(playerName, k -> new RateLimitData());
        data.switches++;
        data.lastSwitch = System.currentTimeMillis();
    }

    public int getRemainingCooldown(String playerName) {
        RateLimitData data = playerLimits.get(playerName);
        if (data == null) {
            return 0;
        }

        long elapsed = System.currentTimeMillis() - data.lastSwitch;
        // Whole seconds are floored: with a 2 s cooldown and 1500 ms elapsed this gives 2 - 1 = 1,
        // and from 2000 ms on it gives 0.
        int remaining = cooldownSeconds - (int) (elapsed / 1000);
        return Math.max(0, remaining);
    }

    public void clearPlayer(String playerName) {
        playerLimits.remove(playerName);
    }
}
