/*
 * Writes audit rows for player switches, direct connection attempts, admin actions and anomalies
 * into a table named after the configured table name plus _audit, and reads them back in several
 * shapes. Each public log method checks its config switch and passes a fixed action type to
 * logAction, which inserts on a new thread so callers do not wait on the database. initialize must
 * run first to set the table name and switches and to create the table. The read methods that
 * count switches filter on the PLAYER_SWITCH action type.
 */
package me.jaltarel.serverSwitchPro.features;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import me.jaltarel.serverSwitchPro.Main;
import me.jaltarel.serverSwitchPro.utils.DatabaseHelper;

/**
 * AuditLogModule - Logs administrative actions and significant events.
 *
 * Maintains an audit trail of:
 * - Player switches
 * - Direct connection attempts
 * - Administrative actions
 * - Anomalies detected
 */
public class AuditLogModule implements FeatureModule {
    
    private final Main plugin;
    private final DatabaseHelper dbHelper;
    private String tableName;
    private boolean logAdminActions;
    private boolean logPlayerSwitches;
    
    public AuditLogModule(Main plugin) {
        this.plugin = plugin;
        this.dbHelper = new DatabaseHelper(plugin);
    }
    
    @Override
    public void initialize() {
        this.tableName = plugin.getConfig().getString("database.tablename", "server_switches") + "_audit";
        // Both switches default to true when their keys are absent.
        this.logAdminActions = plugin.getConfig().getBoolean("features.audit-logs.log-admin-actions", true);
        this.logPlayerSwitches = plugin.getConfig().getBoolean("features.audit-logs.log-player-switches", true);
        createAuditTable();
        plugin.getLogger().info("Audit Log System initialized");
    }
    
    @Override
    public void disable() {
    }
    
    @Override
    public String getName() {
        return "Audit Log System";
    }
    
    private void createAuditTable() {
        String sql = "CREATE TABLE IF NOT EXISTS `" + tableName + "` (" +
                "`id` INT AUTO_INCREMENT PRIMARY KEY, " +
                "`timestamp` DATETIME DEFAULT CURRENT_TIMESTAMP, " +
                "`player_name` VARCHAR(16), " +
                "`action_type` VARCHAR(50), " +
                "`source_server` VARCHAR(50), " +
                "`target_server` VARCHAR(50), " +
                "`admin` VARCHAR(16), " +
                "`details` TEXT, " +
                "`ip_address` VARCHAR(45), " +
                "INDEX (`timestamp`), INDEX (`player_name`), INDEX (`action_type`)" +
                ")";
        dbHelper.createTableIfNotExists(sql);
    }
    
    /**
     * Log a normal player switch
     */
    public void logPlayerSwitch(String playerName, String fromServer, String toServer, String ipAddress) {
        if (!logPlayerSwitches) return;
        logAction(playerName, "PLAYER_SWITCH", fromServer, toServer, null, null, ipAddress);
    }
    
    /**
     * Log a direct connection attempt
     */
    public void logDirectConnection(String playerName, String attemptedServer, String ipAddress) {
        // Direct attempts are governed by the player-switch setting; the source server is left
        // null.
        if (!logPlayerSwitches) return;
        logAction(playerName, "DIRECT_CONNECTION_ATTEMPT", null, attemptedServer, null, 
                "Direct connection detected", ipAddress);
    }
    
    /**
     * Log an administrative action
     */
    public void logAdminAction(String admin, String action, String player, String details) {
        if (!logAdminActions) return;
        // The affected player is stored as player_name and the acting admin in the admin column.
        logAction(player, "ADMIN_ACTION", null, null, admin, details, null);
    }
    
    /**
     * Log an anomaly detection
     */
    public void logAnomalyDetection(String playerName, int anomalyScore) {
        // No config switch is checked, so anomalies are logged whatever the two settings say;
        // SYSTEM fills the admin column.
        logAction(playerName, "ANOMALY_DETECTED", null, null, "SYSTEM", 
                "Score: " + anomalyScore, null);
    }
    
    /**
     * Internal method to log an action
     */
    private void logAction(String playerName, String actionType, String sourceServer, 
                          String targetServer, String admin, String details, String ipAddress) {
        // One thread is started per entry, so rows from rapid calls may be written out of order.
        new Thread(() -> {
            String sql = "INSERT INTO `" + tableName + "` " +
                    "(player_name, action_type, source_server, target_server, admin, details, ip_address) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?)";
            dbHelper.executeUpdate(sql, 
                    playerName, actionType, sourceServer, targetServer, admin, details, ipAddress);
        }).start();
    }
    
    /**
     * Get audit logs for a player
     */
    public List<Map<String, Object>> getPlayerLogs(String playerName, int limit) {
        // Newest first; rows that share a timestamp come back in no set order.
        String sql = "SELECT * FROM `" + tableName + "` WHERE player_name = ? " +
                     "ORDER BY timestamp DESC LIMIT ?";
        return dbHelper.executeQueryToList(sql, playerName, limit);
    }

    /**
     * Newest entries first
     */
    public List<Map<String, Object>> getRecentLogs(int limit) {
        // The id breaks ties between rows written in the same second, keeping the newest insert
        // first.
        return dbHelper.executeQueryToList("SELECT * FROM `" + tableName + "` ORDER BY timestamp DESC, id DESC LIMIT ?", limit);
    }

    /**
     * A day's entries, oldest first
     */
    public List<Map<String, Object>> getLogsForDate(LocalDate date) {
        String sql = "SELECT * FROM `" + tableName + "` WHERE DATE(timestamp) = ? ORDER BY timestamp, id";
        // The LocalDate is converted to java.sql.Date so it binds as a SQL date and compares with
        // DATE(timestamp).
        return dbHelper.executeQueryToList(sql, java.sql.Date.valueOf(date));
    }

    /**
     * A player's switches per target server, with the first and last switch in epoch milliseconds
     */
    public List<Map<String, Object>> getPlayerSwitchSummary(String playerName) {
        // UNIX_TIMESTAMP gives seconds, so multiplying by 1000 yields epoch milliseconds; a switch
        // at 1000000 s is reported as 1000000000.
        String sql = "SELECT target_server, COUNT(*) AS switches, UNIX_TIMESTAMP(MIN(timestamp)) * 1000 AS first_switch, " +
                "UNIX_TIMESTAMP(MAX(timestamp)) * 1000 AS last_switch FROM `" + tableName + "` " +
                "WHERE player_name = ? AND action_type = ? GROUP BY target_server";
        return dbHelper.executeQueryToList(sql, playerName, "PLAYER_SWITCH");
    }

    /**
     * Switches per player on one day
     */
    public List<Map<String, Object>> getSwitchCountsByPlayer(LocalDate date) {
        // Only PLAYER_SWITCH rows on the given day count, so players with none on that day are
        // absent from the result.
        String sql = "SELECT player_name, COUNT(*) AS switches FROM `" + tableName + "` " +
                "WHERE action_type = ? AND DATE(timestamp) = ? GROUP BY player_name";
        return dbHelper.executeQueryToList(sql, "PLAYER_SWITCH", java.sql.Date.valueOf(date));
    }

    /**
     * Number of different players with at least one logged switch
     */
    public int countSwitchPlayers() {
        String sql = "SELECT COUNT(DISTINCT player_name) AS players FROM `" + tableName + "` WHERE action_type = ?";
        // getOrDefault gives 0 when the returned row has no players column.
        return ((Number) dbHelper.executeQuerySingleRow(sql, "PLAYER_SWITCH").getOrDefault("players", 0)).intValue();
    }
}
