/*
 * Throttles how often each player may switch servers, keeping a per-player counter and last-switch
 * time in memory and mirroring the count to a database table. Callers ask canSwitch first and call
 * recordSwitch only after a switch happens, because canSwitch reads and may reset the window but
 * never increments. Both methods create a player's entry on first use in a concurrent map that the
 * background save threads also read. initialize must run before either of them, since it loads the
 * limits from config and sets the table name the writes use. disable empties the map but leaves
 * the database rows in place.
 */
package me.jaltarel.serverSwitchPro.features;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.jaltarel.serverSwitchPro.Main;
import me.jaltarel.serverSwitchPro.utils.DatabaseHelper;

public class RateLimiterModule implements FeatureModule {
    private final Main plugin;
    private final DatabaseHelper dbHelper;
    /**
     * Keyed by player name exactly as passed in, so differently cased names get separate counters;
     * entries are removed only by disable.
     */
    private final Map<String, RateLimitData> playerLimits;
    private int maxSwitchesPerMinute;
    private int cooldownSeconds;
    private String tableName;

    /**
     * Per-player window state: switches counts switches since lastReset, and lastSwitch starts at
     * 0 so a new player's first check is never inside the cooldown.
     */
    static class RateLimitData {
        volatile int switches = 0;
        /**
         * The one-minute window starts when the entry is created, not at the first switch.
         */
        long lastReset = System.currentTimeMillis();
        long lastSwitch = 0L;
    }

    public RateLimiterModule(Main plugin) {
        this.plugin = plugin;
        this.dbHelper = new DatabaseHelper(plugin);
        this.playerLimits = new ConcurrentHashMap<>();
    }

    @Override
    public void initialize() {
        // With the default setting, the table is named server_switches_ratelimit.
        this.tableName = plugin.getConfig().getString("database.tablename", "server_switches") + "_ratelimit";
        this.maxSwitchesPerMinute = plugin.getConfig().getInt("features.rate-limiting.max-switches-per-minute", 10);
        this.cooldownSeconds = plugin.getConfig().getInt("features.rate-limiting.cooldown-seconds", 2);

        createRateLimitTable();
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

    private void createRateLimitTable() {
        // player_name is unique, which lets the upsert in saveRateLimitToDatabase keep one row per
        // player.
        String sql = "CREATE TABLE IF NOT EXISTS `" + tableName + "` (" +
                "`id` INT AUTO_INCREMENT PRIMARY KEY, " +
                "`player_name` VARCHAR(16), " +
                "`switches_today` INT DEFAULT 0, " +
                "`last_switch` TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                "`last_reset` TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                "INDEX (`player_name`), " +
                "UNIQUE KEY (`player_name`)" +
                ")";
        dbHelper.createTableIfNotExists(sql);
    }

    public boolean canSwitch(String playerName) {
        RateLimitData data = playerLimits.computeIfAbsent(playerName, k -> new RateLimitData());
        long now = System.currentTimeMillis();

        // Reset counter every minute
        if (now - data.lastReset > 60000) {
            data.switches = 0;
            data.lastReset = now;
            // The reset is persisted too, so the stored count drops to 0 even if the player never
            // switches again.
            saveRateLimitToDatabase(playerName);
        }

        // Check cooldown
        if (now - data.lastSwitch < cooldownSeconds * 1000) {
            // Inside the cooldown the answer is false whatever count remains; with the default 2
            // s, a check 1500 ms after the last switch is refused.
            return false;
        }

        // Check rate limit
        return data.switches < maxSwitchesPerMinute;
    }

    public void recordSwitch(String playerName) {
        RateLimitData data = playerLimits.computeIfAbsent(playerName, k -> new RateLimitData());
        // The count is not capped here; it grows until canSwitch starts a new window, so recording
        // without checking first can push it past the limit.
        data.switches++;
        data.lastSwitch = System.currentTimeMillis();
        saveRateLimitToDatabase(playerName);
    }

    private void saveRateLimitToDatabase(String playerName) {
        // The write runs on its own thread so callers do not wait on the query. It reads the
        // in-memory count when the thread runs, not when this method is called, and the writes
        // for one player take turns, so the last one stores the newest count.
        new Thread(() -> {
            RateLimitData data = playerLimits.get(playerName);
            if (data != null) {
                // The UNIQUE player_name key makes this an upsert, so each player has one row.
                // last_reset is set only when the row is first inserted, and last_switch keeps its
                // value at a window reset, which saves a count of 0.
                String sql = "INSERT INTO `" + tableName + "` (player_name, switches_today, last_switch, last_reset) " +
                        "VALUES (?, ?, NOW(), NOW()) " +
                        "ON DUPLICATE KEY UPDATE " +
                        "last_switch=IF(VALUES(switches_today) > 0, VALUES(last_switch), last_switch), " +
                        "switches_today=VALUES(switches_today)";
                synchronized (data) {
                    dbHelper.executeUpdate(sql, playerName, data.switches);
                }
            }
        }).start();
    }

    /**
     * Whole seconds left, truncated: with a 2 s cooldown and 1500 ms elapsed this gives 2 - 1 = 1.
     * An unknown player gets 0.
     */
    public int getRemainingCooldown(String playerName) {
        RateLimitData data = playerLimits.get(playerName);
        if (data == null) return 0;

        long elapsed = System.currentTimeMillis() - data.lastSwitch;
        int remaining = cooldownSeconds - (int)(elapsed / 1000);
        return Math.max(0, remaining);
    }

    /**
     * An unknown player gets the full allowance, and a count over the limit is clamped to 0. The
     * count is not reset here, so after the minute expires this can show fewer switches than
     * remain until canSwitch runs.
     */
    public int getRemainingSwitch(String playerName) {
        RateLimitData data = playerLimits.get(playerName);
        if (data == null) return maxSwitchesPerMinute;
        return Math.max(0, maxSwitchesPerMinute - data.switches);
    }

    public int getMaxSwitchesPerMinute() {
        return maxSwitchesPerMinute;
    }

    /**
     * Reads the database rather than memory and returns at most 50 rows, highest counts first.
     */
    public List<Map<String, Object>> getAllRateLimits() {
        String sql = "SELECT player_name, switches_today, last_switch FROM `" + tableName +
                "` ORDER BY switches_today DESC LIMIT 50";
        return dbHelper.executeQueryToList(sql);
    }
}
