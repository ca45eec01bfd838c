package me.jaltarel.serverSwitchPro.features;

import java.sql.SQLException;
import java.util.Map;

import me.jaltarel.serverSwitchPro.Main;
import me.jaltarel.serverSwitchPro.features.v21.V21FeatureSupport.TimedCache;
import me.jaltarel.serverSwitchPro.utils.DatabaseHelper;

/**
 * LiteBans Integration Module for ServerSwitch Pro
 * Looks up player bans and mutes in the LiteBans database.
 */
public class LiteBansIntegrationModule implements FeatureModule {

    private final Main plugin;
    private final DatabaseHelper dbHelper;
    /**
     * Maps "ban_<name>" to the last ban result. Entries are dropped on disable().
     */
    private final TimedCache<String, Boolean> banCache;
    private boolean enableIntegration;
    private String liteBansDatabase;

    public LiteBansIntegrationModule(Main plugin) {
        this.plugin = plugin;
        this.dbHelper = new DatabaseHelper(plugin);
        this.banCache = new TimedCache<>(300_000L);
    }

    @Override
    public void initialize() {
        // This is false until initialize() runs, so every lookup short-circuits to "not banned"
        // before then.
        this.enableIntegration = plugin.getConfig().getBoolean("features.litebans-integration.enabled", false);
        // The name is placed unquoted in front of each table name, such as "<database>.bans".
        this.liteBansDatabase = plugin.getConfig().getString("features.litebans-integration.database", "litebans");

        plugin.getLogger().info("LiteBans Integration initialized");
    }

    @Override
    public void disable() {
        banCache.clear();
    }

    @Override
    public String getName() {
        return "LiteBans Integration";
    }

    public boolean isPlayerBanned(String playerName) {
        if (!enableIntegration) {
            return false;
        }

        // Unknown players end with false stored in the cache. A failed lookup throws to the catch
        // below and is not cached.
        String cacheKey = "ban_" + playerName;
        Boolean cached = banCache.get(cacheKey);
        if (cached != null) {
            return cached;
        }

        try {
            String uuid = getPlayerUUID(playerName);
            if (uuid == null) {
                banCache.put(cacheKey, false);
                return false;
            }

            boolean isBanned = checkBanStatus(uuid);
            banCache.put(cacheKey, isBanned);
            return isBanned;
        } catch (Exception e) {
            plugin.getLogger().warning("Error checking LiteBans status: " + e.getMessage());
            return false;
        }
    }

    /**
     * Check if a player is muted via LiteBans.
     * 
     * @param playerName the name of the player
     * @return true if the player is muted
     */
    @Deprecated
    public boolean isPlayerMuted(String playerName) {
        if (!enableIntegration) {
            return false;
        }

        try {
            // Unlike isPlayerBanned, this always queries the database and uses no cache.
            String uuid = getPlayerUUID(playerName);
            if (uuid == null) {
                return false;
            }

            return checkMuteStatus(uuid);
        } catch (Exception e) {
            plugin.getLogger().warning("Error checking LiteBans mute: " + e.getMessage());
            return false;
        }
    }

    /**
     * Get the reason for a player's ban.
     * 
     * @param playerName the name of the player
     * @return the reason for the ban or null if not banned
     */
    public String getBanReason(String playerName) {
        if (!enableIntegration) {
            return null;
        }

        try {
            // Returns null both for an unknown player and for a player without a matching row.
            String uuid = getPlayerUUID(playerName);
            if (uuid == null) {
                return null;
            }

            return queryBanReason(uuid);
        } catch (Exception e) {
            plugin.getLogger().warning("Ban check failed: " + e.getMessage());
            return null;
        }
    }

    private boolean checkBanStatus(String uuid) throws SQLException {
        try {
            // A NULL until_timestamp counts as never expiring. Otherwise the row counts only while
            // until_timestamp is greater than UNIX_TIMESTAMP().
            String query = "SELECT * FROM " + liteBansDatabase + ".bans " +
                    "WHERE uuid = ? AND (until_timestamp IS NULL OR until_timestamp > UNIX_TIMESTAMP()) AND active = 1 LIMIT 1";

            return !dbHelper.query(query, uuid).isEmpty();
        } catch (RuntimeException e) {
            plugin.getLogger().warning("Ban check failed: " + e.getMessage());
            return false;
        }
    }

    private boolean checkMuteStatus(String uuid) {
        try {
            String query = "SELECT * FROM " + liteBansDatabase + ".mutes " +
                    "WHERE uuid = ? AND (until_timestamp IS NULL OR until_timestamp > UNIX_TIMESTAMP()) AND active = 1 LIMIT 1";

            Map<String, Object> result = dbHelper.executeQuerySingleRow(query, uuid);
            return result != null && !result.isEmpty();
        } catch (Exception e) {
            plugin.getLogger().warning("Mute check failed: " + e.getMessage());
            return false;
        }
    }

    private String queryBanReason(String uuid) {
        try {
            // The same rows as checkBanStatus, so a lifted ban gives no reason.
            String query = "SELECT reason FROM " + liteBansDatabase + ".bans " +
                    "WHERE uuid = ? AND (until_timestamp IS NULL OR until_timestamp > UNIX_TIMESTAMP()) AND active = 1 LIMIT 1";

            Map<String, Object> result = dbHelper.executeQuerySingleRow(query, uuid);
            if (result == null) {
                return null;
            }

            Object reason = result.get("reason");
            return reason != null ? reason.toString() : null;
        } catch (Exception e) {
            plugin.getLogger().warning("Reason query failed: " + e.getMessage());
            return null;
        }
    }

    private String getPlayerUUID(String playerName) throws SQLException {
        try {
            // Takes the first row with this exact name. LIMIT 1 applies no particular order. A failed
            // lookup throws, so it is not taken for an unknown player.
            String query = "SELECT uuid FROM " + liteBansDatabase + ".player_history WHERE name = ? LIMIT 1";
            Map<String, Object> result = dbHelper.query(query, playerName).stream().findFirst().orElse(null);
            if (result == null) {
                return null;
            }
            Object uuid = result.get("uuid");
            return uuid != null ? uuid.toString() : null;
        } catch (RuntimeException e) {
            plugin.getLogger().warning("UUID lookup failed: " + e.getMessage());
            return null;
        }
    }
}
