/*
 * Tracks per-player request state for rate limiting on Velocity, keyed by player name. Callers ask
 * canRequest and then call recordRequest for an accepted request, because canRequest only checks
 * and resets, never counts. initialize sets the limits and must run first: before it,
 * perPlayerLimit is 0, so every canRequest returns false. disable empties the tracked state.
 */
package me.jaltarel.serverSwitchProVelocity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.jaltarel.serverSwitchProVelocity.features.FeatureModuleVelocity;

import org.slf4j.Logger;

/**
 * Rate Limiter Module - per-player request cooldown and per-minute limits
 */
public class RateLimiterModuleVelocity implements FeatureModuleVelocity {
    private final ServerSwitchVelocity plugin;
    private final Logger logger;
    private final Map<String, RateLimitData> playerLimits;
    private int maxRequestsPerMinute;
    private int perPlayerLimit;
    private int cooldownMs;
    private String bypassPermission;

    /**
     * One player's window: requests counted since lastReset, plus the time of the last recorded
     * request, which starts at 0 so a new player's first request clears the cooldown.
     */
    static class RateLimitData {
        int requests = 0;
        long lastReset = System.currentTimeMillis();
        long lastRequest = 0;
    }

    public RateLimiterModuleVelocity(ServerSwitchVelocity plugin, Logger logger) {
        this.plugin = plugin;
        this.logger = logger;
        this.playerLimits = new ConcurrentHashMap<>();
    }

    @Override
    public void initialize() {
        this.maxRequestsPerMinute = 60;
        this.perPlayerLimit = 10;
        this.cooldownMs = 1000;
        this.bypassPermission = "serverswitch.bypasslimit";
        logger.info("Rate Limiter initialized - Max " + maxRequestsPerMinute + " requests/minute, " + perPlayerLimit + " per-player limit");
    }

    @Override
    public void disable() {
        playerLimits.clear();
        logger.info("Rate Limiter disabled");
    }

    @Override
    public String getName() {
        return "Rate Limiter (Velocity)";
    }

    public boolean canRequest(String playerName) {
        // computeIfAbsent means even a refused query adds the player to the map and to
        // getTotalTrackedPlayers.
        RateLimitData data = playerLimits.computeIfAbsent(playerName, k -> new RateLimitData());

        long now = System.currentTimeMillis();

        // Reset per-minute counter if needed
        if (now - data.lastReset > 60000) {
            data.requests = 0;
            data.lastReset = now;
        }

        // Check cooldown
        if (now - data.lastRequest < cooldownMs) {
            return false;
        }

        // Check per-player limit
        if (data.requests >= perPlayerLimit) {
            return false;
        }

        return true;
    }

    public void recordRequest(String playerName) {
        RateLimitData data = playerLimits.computeIfAbsent(playerName, k -> new RateLimitData());
        data.requests++;
        data.lastRequest = System.currentTimeMillis();
    }

    public long getRemainingCooldown(String playerName) {
        RateLimitData data = playerLimits.get(playerName);
        if (data == null) return 0;

        long elapsed = System.currentTimeMillis() - data.lastRequest;
        // For example, a last request 400 ms ago with a 1000 ms cooldown leaves 600; an unknown
        // player or an expired cooldown gives 0.
        long remaining = cooldownMs - elapsed;
        return Math.max(0, remaining);
    }

    public int getRemainingRequests(String playerName) {
        RateLimitData data = playerLimits.get(playerName);
        if (data == null) return perPlayerLimit;

        return Math.max(0, perPlayerLimit - data.requests);
    }

    public boolean hasBypassPermission(String playerName) {
        return false;
    }

    public void clearPlayer(String playerName) {
        playerLimits.remove(playerName);
    }

    public int getTotalTrackedPlayers() {
        return playerLimits.size();
    }
}
