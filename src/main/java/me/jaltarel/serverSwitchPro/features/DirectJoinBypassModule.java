package me.jaltarel.serverSwitchPro.features;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.jaltarel.serverSwitchPro.Main;
import me.jaltarel.serverSwitchPro.utils.DatabaseHelper;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;

/**
 * Direct Join Bypass Module
 * 
 * Manages a list of IP addresses that are allowed to join the server directly.
 * This is independent of player names - only IP addresses are checked against
 * the whitelist.
 */
public class DirectJoinBypassModule implements FeatureModule, Listener {

    /**
     * The login listener is registered in initialize() and removed in disable(), which also clears
     * the enabled flag that gates it.
     */
    private final Main plugin;
    private final DatabaseHelper dbHelper;
    private boolean enabled = false;
    private static final String TABLE_NAME = "direct_join_bypass_ips";

    public DirectJoinBypassModule(Main plugin) {
        this.plugin = plugin;
        this.dbHelper = new DatabaseHelper(plugin);
    }

    @Override
    public void initialize() {
        this.enabled = true;
        this.createBypassTable();

        // Register this class as an event listener
        Bukkit.getPluginManager().registerEvents(this, plugin);

        plugin.getLogger().info("✓ Direct Join Bypass Module initialized");
    }

    @Override
    public void disable() {
        this.enabled = false;
        HandlerList.unregisterAll(this);
        plugin.getLogger().info("✓ Direct Join Bypass Module disabled");
    }

    @Override
    public String getName() {
        return "direct-join-bypass";
    }

    /**
     * Create the direct join bypass table if it doesn't exist
     */
    private void createBypassTable() {
        // VARCHAR(45) fits the longest textual IPv6 form. The UNIQUE constraint allows one row per
        // IP string.
        String sql = "CREATE TABLE IF NOT EXISTS `" + TABLE_NAME + "` (" +
                "`id` INT AUTO_INCREMENT PRIMARY KEY, " +
                "`player_ip` VARCHAR(45) NOT NULL UNIQUE, " +
                "`player_name` VARCHAR(255), " +
                "`added_by` VARCHAR(255), " +
                "`reason` VARCHAR(255), " +
                "`created_at` TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                "INDEX (`player_ip`)" +
                ")";

        try {
            dbHelper.createTableIfNotExists(sql);
            plugin.getLogger().info("✓ Direct Join Bypass table initialized");
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to create Direct Join Bypass table: " + e.getMessage());
        }
    }

    /**
     * Add an IP to the direct join bypass whitelist
     */
    public void allowDirectJoin(String playerIp, String playerName, String addedBy, String reason) {
        // INSERT IGNORE skips a duplicate IP without error, so the first row's name, adder and
        // reason are kept. The success line is logged either way.
        String sql = "INSERT IGNORE INTO `" + TABLE_NAME + "` " +
                "(player_ip, player_name, added_by, reason) VALUES (?, ?, ?, ?)";

        try {
            dbHelper.executeUpdate(sql, playerIp, playerName, addedBy, reason);
            plugin.getLogger()
                    .info("✓ Added " + playerName + " (" + playerIp + ") to direct join bypass");
        } catch (Exception e) {
            plugin.getLogger().warning(
                    "✗ Failed to add " + playerName + " to direct join bypass: " + e.getMessage());
        }
    }

    /**
     * Remove an IP from the direct join bypass whitelist
     */
    public void disallowDirectJoin(String playerIp) {
        String sql = "DELETE FROM `" + TABLE_NAME + "` WHERE player_ip = ?";

        try {
            // Removing an IP that is not listed changes no rows and still logs the removal.
            dbHelper.executeUpdate(sql, playerIp);
            plugin.getLogger().info("✓ Removed " + playerIp + " from direct join bypass");
        } catch (Exception e) {
            plugin.getLogger().warning("✗ Failed to remove " + playerIp + ": " + e.getMessage());
        }
    }

    /**
     * Check if an IP is whitelisted for direct join
     */
    public boolean isIpBypassed(String playerIp) {
        String sql = "SELECT 1 FROM `" + TABLE_NAME + "` WHERE player_ip = ? LIMIT 1";

        try {
            // A database error is treated as "not bypassed", so a failure never grants a bypass.
            List<Map<String, Object>> results = dbHelper.executeQueryToList(sql, playerIp);
            return !results.isEmpty();
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to check IP bypass status: " + e.getMessage());
            return false;
        }
    }

    /**
     * Get all IPs in the bypass whitelist
     */
    public List<String> getAllBypassedIps() {
        // Newest entries come first. The list is empty when the query fails.
        String sql = "SELECT player_ip FROM `" + TABLE_NAME + "` ORDER BY created_at DESC";
        List<String> ips = new ArrayList<>();

        try {
            List<Map<String, Object>> results = dbHelper.executeQueryToList(sql);
            for (Map<String, Object> row : results) {
                ips.add((String) row.get("player_ip"));
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to get bypassed IPs: " + e.getMessage());
        }

        return ips;
    }

    /**
     * Get bypass information for a specific IP
     */
    public Map<String, Object> getBypassInfo(String playerIp) {
        String sql = "SELECT * FROM `" + TABLE_NAME + "` WHERE player_ip = ? LIMIT 1";

        try {
            // Returns null both when the IP is absent and when the query fails, so callers cannot
            // tell the two apart.
            List<Map<String, Object>> results = dbHelper.executeQueryToList(sql, playerIp);
            if (results.isEmpty()) {
                return null;
            }
            return results.get(0);
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to get bypass info: " + e.getMessage());
            return null;
        }
    }

    /**
     * Listen for player login events
     * This is used to log bypassed players, not kick non-whitelisted players
     */
    @EventHandler
    public void onPlayerLogin(PlayerLoginEvent event) {
        if (!enabled) {
            return;
        }

        try {
            // The match is exact on the textual address, so a stored IP must be written the way
            // getHostAddress() formats it.
            String playerIp = event.getAddress().getHostAddress();

            // Check if player IP is bypassed
            if (isIpBypassed(playerIp)) {
                plugin.getLogger().info("✓ Player " + event.getPlayer().getName() +
                        " (" + playerIp + ") is bypassed - direct join allowed");
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Error checking direct join bypass on login: " + e.getMessage());
        }
    }
}
