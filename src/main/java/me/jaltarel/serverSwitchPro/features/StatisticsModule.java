/*
 * Keeps one database row per server per day, holding switch counts, unique-player counts and the
 * peak number of online players, and reads them back for reports. initialize loads config, creates
 * the table and seeds a zero row for today for each key under server-groups. Each record method
 * starts a thread that upserts today's row through the unique (date, server_name) key, so the
 * caller is never blocked. When collection is disabled the record methods do nothing, while the
 * read and delete methods still query the table.
 */
package me.jaltarel.serverSwitchPro.features;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.jaltarel.serverSwitchPro.Main;
import me.jaltarel.serverSwitchPro.utils.DatabaseHelper;

import org.bukkit.Bukkit;

public class StatisticsModule implements FeatureModule {
    private final Main plugin;
    private final DatabaseHelper dbHelper;
    private String tableName;
    /**
     * Checked only by the two record methods.
     */
    private boolean enableStatsCollection;

    public static class ServerStats {
        public String serverName;
        public int totalSwitches;
        public int uniquePlayers;
        public long totalPlayTime;
        public double averageSwitchTime;
        /**
         * Created empty, and nothing in this class fills it.
         */
        public Map<String, Integer> playerSwitchCount;

        public ServerStats() {
            this.playerSwitchCount = new HashMap<>();
        }
    }

    public StatisticsModule(Main plugin) {
        this.plugin = plugin;
        this.dbHelper = new DatabaseHelper(plugin);
    }

    @Override
    public void initialize() {
        this.tableName = plugin.getConfig().getString("database.tablename", "server_switches") + "_stats";
        this.enableStatsCollection = plugin.getConfig().getBoolean("features.statistics.enabled", true);

        createStatisticsTable();
        initializeServerStats();
        plugin.getLogger().info("Statistics Module initialized");
    }

    private void initializeServerStats() {
        try {
            // Only top-level keys are taken as server names. If the section is absent, the
            // resulting exception is caught below and only logged, so initialization still
            // completes.
            Set<String> serverGroups = plugin.getConfig().getConfigurationSection("server-groups").getKeys(false);
            for (String serverName : serverGroups) {
                String checkSql = "SELECT id FROM `" + tableName + "` WHERE server_name = ? AND date = CURRENT_DATE";
                Map<String, Object> existing = dbHelper.executeQuerySingleRow(checkSql, serverName);

                // The record upserts would create the row anyway; seeding it means servers with no
                // activity today still appear with zeros.
                if (existing == null || existing.isEmpty()) {
                    String sql = "INSERT INTO `" + tableName + "` (date, server_name, total_switches, unique_players) VALUES (CURRENT_DATE, ?, 0, 0)";
                    dbHelper.executeUpdate(sql, serverName);
                }
            }
        } catch (Exception e) {
            plugin.getLogger().info("Could not initialize server statistics: " + e.getMessage());
        }
    }

    @Override
    public void disable() {
    }

    @Override
    public String getName() {
        return "Statistics Module";
    }

    private void createStatisticsTable() {
        // The unique (date, server_name) key is what turns the inserts below into per-day
        // counters.
        String sql = "CREATE TABLE IF NOT EXISTS `" + tableName + "` (" +
                "`id` INT AUTO_INCREMENT PRIMARY KEY, " +
                "`date` DATE DEFAULT CURRENT_DATE, " +
                "`server_name` VARCHAR(50), " +
                "`total_switches` INT DEFAULT 0, " +
                "`unique_players` INT DEFAULT 0, " +
                "`peak_concurrent_players` INT DEFAULT 0, " +
                "`average_switch_time_ms` INT DEFAULT 0, " +
                "UNIQUE KEY (`date`, `server_name`), " +
                "INDEX (`date`)" +
                ")";
        dbHelper.createTableIfNotExists(sql);
    }

    public void recordServerSwitch(String serverName) {
        if (!enableStatsCollection) return;
        // The day's peak is the most players online at any recorded switch.
        int online = Bukkit.getOnlinePlayers().size();
        // The online count is read on the calling thread before this thread starts. The peak
        // update runs after the upsert, so the row it targets already exists.
        new Thread(() -> {
            String sql = "INSERT INTO `" + tableName + "` (date, server_name, total_switches) " +
                    "VALUES (CURRENT_DATE, ?, 1) " +
                    "ON DUPLICATE KEY UPDATE total_switches = total_switches + 1";
            dbHelper.executeUpdate(sql, serverName);
            dbHelper.executeUpdate("UPDATE `" + tableName + "` SET peak_concurrent_players = " +
                    "GREATEST(peak_concurrent_players, ?) WHERE date = CURRENT_DATE AND server_name = ?", online, serverName);
        }).start();
    }

    /**
     * Adds 1 on every call, because nothing here deduplicates; callers must decide that the player
     * is new to the server today.
     */
    public void recordUniquePlayer(String serverName) {
        if (!enableStatsCollection) return;
        new Thread(() -> {
            String sql = "INSERT INTO `" + tableName + "` (date, server_name, unique_players) " +
                    "VALUES (CURRENT_DATE, ?, 1) " +
                    "ON DUPLICATE KEY UPDATE unique_players = unique_players + 1";
            dbHelper.executeUpdate(sql, serverName);
        }).start();
    }

    public ServerStats getServerStats(String serverName) {
        ServerStats stats = new ServerStats();
        stats.serverName = serverName;

        // Takes the most recent day that has a row for this server, not a total across days.
        String sql = "SELECT total_switches, unique_players, average_switch_time_ms FROM `" + tableName + "` WHERE server_name = ? ORDER BY date DESC LIMIT 1";
        Map<String, Object> row = dbHelper.executeQuerySingleRow(sql, serverName);

        // An empty row leaves all the counts at 0.
        if (!row.isEmpty()) {
            stats.totalSwitches = ((Number) row.getOrDefault("total_switches", 0)).intValue();
            stats.uniquePlayers = ((Number) row.getOrDefault("unique_players", 0)).intValue();
            stats.averageSwitchTime = ((Number) row.getOrDefault("average_switch_time_ms", 0)).doubleValue();
        }

        return stats;
    }

    public List<ServerStats> getAllServerStats() {
        List<ServerStats> allStats = new ArrayList<>();
        // Only today's rows, busiest server first.
        String sql = "SELECT server_name, total_switches, unique_players FROM `" + tableName + "` WHERE date = CURRENT_DATE ORDER BY total_switches DESC";

        List<Map<String, Object>> results = dbHelper.executeQueryToList(sql);
        for (Map<String, Object> row : results) {
            ServerStats stat = new ServerStats();
            stat.serverName = (String) row.get("server_name");
            stat.totalSwitches = ((Number) row.get("total_switches")).intValue();
            stat.uniquePlayers = ((Number) row.get("unique_players")).intValue();
            allStats.add(stat);
        }

        return allStats;
    }

    /**
     * The day's rows, one per server.
     */
    public List<Map<String, Object>> getStatsForDate(LocalDate date) {
        String sql = "SELECT server_name, total_switches, unique_players, peak_concurrent_players FROM `" + tableName + "` WHERE date = ?";
        // The LocalDate is converted to java.sql.Date so that it binds as a DATE parameter.
        return dbHelper.executeQueryToList(sql, java.sql.Date.valueOf(date));
    }

    /**
     * All-time switches, the highest peak, and the average unique players of a server's day.
     */
    public Map<String, Object> getTotals() {
        // COALESCE makes an empty table return 0 for each value instead of NULL. For example, rows
        // with 3, 5 and 10 unique players give an average of 6.
        String sql = "SELECT COALESCE(SUM(total_switches), 0) AS switches, COALESCE(MAX(peak_concurrent_players), 0) AS peak, " +
                "COALESCE(AVG(unique_players), 0) AS average FROM `" + tableName + "`";
        return dbHelper.executeQuerySingleRow(sql);
    }

    /**
     * @return the number of rows dated more than daysOld days ago that were deleted, or -1 on failure
     */
    public int deleteStatsOlderThan(int daysOld) {
        // The comparison is strict, so with daysOld 30 a row is removed once its date is 31 or
        // more days before today.
        return dbHelper.executeUpdate("DELETE FROM `" + tableName + "` WHERE date < CURRENT_DATE - INTERVAL ? DAY", daysOld);
    }
}
