/*
 * Tracks per-player switch timestamps and consecutive connection failures in memory, flags players
 * who exceed either limit, and mirrors the counts into a table named after the configured table
 * name plus _anomalies. isAnomalous and recordFailedAttempt feed the playerBehaviors map; when a
 * limit is crossed they set the flag, write a row on a new thread and fire an AnomalyDetectedEvent
 * whose severity comes from getAnomalyScore. initialize must run before the others, since it sets
 * the table name, threshold and window and creates the table; disable writes every tracked player
 * and then empties the map. The query methods read the table directly.
 */
package me.jaltarel.serverSwitchPro.features;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.jaltarel.api.event.AnomalyDetectedEvent;
import me.jaltarel.serverSwitchPro.Main;
import me.jaltarel.serverSwitchPro.utils.DatabaseHelper;

import org.bukkit.Bukkit;

/**
 * AnomalyDetectionModule - Detects abnormal switching behavior.
 *
 * Monitors rapid or excessive server switches to flag potentially malicious activity.
 */
public class AnomalyDetectionModule implements FeatureModule {
    
    private final Main plugin;
    private final DatabaseHelper dbHelper;
    
    /**
     * Keyed by player name; a ConcurrentHashMap, so computeIfAbsent on the server thread and
     * lookups from save threads can run at the same time.
     */
    private final Map<String, PlayerBehavior> playerBehaviors;
    private int abnormalSwitchesThreshold;  // max switches within the analysis window
    private long analysisWindow;            // ms
    private String tableName;
    
    /**
     * switchTimes are epoch milliseconds and are pruned only inside isAnomalous. The list is
     * synchronized because the save threads read it while the server thread changes it.
     */
    static class PlayerBehavior {
        List<Long> switchTimes = Collections.synchronizedList(new ArrayList<>());
        int consecutiveFailures = 0;
        boolean flaggedAsAnomalous = false;
    }
    
    public AnomalyDetectionModule(Main plugin) {
        this.plugin = plugin;
        this.dbHelper = new DatabaseHelper(plugin);
        this.playerBehaviors = new ConcurrentHashMap<>();
    }
    
    @Override
    public void initialize() {
        this.tableName = plugin.getConfig().getString("database.tablename", "server_switches") + "_anomalies";
        this.abnormalSwitchesThreshold = plugin.getConfig().getInt("features.anomaly-detection.threshold", 25);
        // The seconds are multiplied by 1000L so the product is a long; the default of 60 gives a
        // 60000 ms window.
        this.analysisWindow = plugin.getConfig().getInt("features.anomaly-detection.window-seconds", 60) * 1000L;
        
        // The table must exist before the load query runs against it.
        createAnomalyTable();
        loadAnomaliesFromDatabase();
        
        plugin.getLogger().info("Anomaly Detection initialized - Threshold: " + abnormalSwitchesThreshold);
    }
    
    @Override
    public void disable() {
        // Saving must come before the clear, because the save iterates the map.
        saveAnomaliesToDatabase();
        playerBehaviors.clear();
    }
    
    @Override
    public String getName() {
        return "Anomaly Detection";
    }
    
    private void createAnomalyTable() {
        String sql = "CREATE TABLE IF NOT EXISTS `" + tableName + "` (" +
                "`id` INT AUTO_INCREMENT PRIMARY KEY, " +
                "`player_name` VARCHAR(16), " +
                "`timestamp` DATETIME DEFAULT CURRENT_TIMESTAMP, " +
                "`anomaly_score` INT DEFAULT 0, " +
                "`switch_count` INT DEFAULT 0, " +
                "`consecutive_failures` INT DEFAULT 0, " +
                "`flagged_anomalous` BOOLEAN DEFAULT FALSE, " +
                "INDEX (`player_name`), INDEX (`timestamp`), " +
                "UNIQUE KEY (`player_name`, `timestamp`)" +
                ")";
        dbHelper.createTableIfNotExists(sql);
    }
    
    /**
     * Restores only failure counts and flags from rows stamped today; switch times are not stored,
     * so every window starts empty after a restart. If a player has several rows, the last one
     * returned wins. Any failure is logged as a warning and ends the load without rethrowing.
     */
    private void loadAnomaliesFromDatabase() {
        try {
            String sql = "SELECT * FROM `" + tableName + "` WHERE DATE(timestamp) = CURDATE()";
            List<Map<String, Object>> results = dbHelper.executeQueryToList(sql);
            
            for (Map<String, Object> row : results) {
                String playerName = (String) row.get("player_name");
                PlayerBehavior behavior = playerBehaviors.computeIfAbsent(playerName, k -> new PlayerBehavior());
                
                behavior.consecutiveFailures = ((Number) row.get("consecutive_failures")).intValue();
                behavior.flaggedAsAnomalous = ((Number) row.get("flagged_anomalous")).intValue() > 0;
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to load anomalies from database: " + e.getMessage());
        }
    }
    
    /**
     * Runs on the calling thread, one upsert per tracked player. Because timestamp defaults to the
     * insert time and forms the unique key with player_name, a second write for the same player
     * within the same second updates that row instead of adding a new one.
     */
    private void saveAnomaliesToDatabase() {
        for (Map.Entry<String, PlayerBehavior> entry : playerBehaviors.entrySet()) {
            String playerName = entry.getKey();
            PlayerBehavior behavior = entry.getValue();
            int score = getAnomalyScore(playerName);
            
            String sql = "INSERT INTO `" + tableName + "` (" +
                    "player_name, anomaly_score, switch_count, consecutive_failures, flagged_anomalous" +
                    ") VALUES (?, ?, ?, ?, ?) " +
                    "ON DUPLICATE KEY UPDATE " +
                    "anomaly_score=VALUES(anomaly_score), " +
                    "switch_count=VALUES(switch_count), " +
                    "consecutive_failures=VALUES(consecutive_failures), " +
                    "flagged_anomalous=VALUES(flagged_anomalous)";
            
            dbHelper.executeUpdate(sql, playerName, score, behavior.switchTimes.size(),
                    behavior.consecutiveFailures, behavior.flaggedAsAnomalous);
        }
    }
    
    /**
     * Check if player is behaving anomalously
     */
    public boolean isAnomalous(String playerName) {
        // Each call records a switch at the current time before pruning, so the switch being
        // checked counts toward the limit.
        PlayerBehavior behavior = playerBehaviors.computeIfAbsent(playerName, k -> new PlayerBehavior());
        
        long now = System.currentTimeMillis();
        behavior.switchTimes.add(now);
        
        // Remove old switches outside analysis window
        behavior.switchTimes.removeIf(time -> now - time > analysisWindow);
        
        // Check if too many switches in the window
        if (behavior.switchTimes.size() > abnormalSwitchesThreshold) {
            // With a threshold of 25, the 26th switch inside the window flags the player; each
            // later switch in the same window writes and fires again.
            behavior.flaggedAsAnomalous = true;
            saveAnomalyToDatabase(playerName);
            fireAnomalyEvent(playerName, "EXCESSIVE_SWITCHING",
                    behavior.switchTimes.size() + " switches within " + analysisWindow / 1000 + "s");
            return true;
        }
        
        // Falling back under the threshold clears the flag, including one set by
        // recordFailedAttempt.
        behavior.flaggedAsAnomalous = false;
        return false;
    }
    
    private void saveAnomalyToDatabase(String playerName) {
        // The write runs on a new thread and reads the behaviour when that thread runs, so the
        // stored counts can already include changes made after the trigger.
        new Thread(() -> {
            PlayerBehavior behavior = playerBehaviors.get(playerName);
            if (behavior != null) {
                int score = getAnomalyScore(playerName);
                
                String sql = "INSERT INTO `" + tableName + "` (" +
                        "player_name, anomaly_score, switch_count, consecutive_failures, flagged_anomalous" +
                        ") VALUES (?, ?, ?, ?, ?) " +
                        "ON DUPLICATE KEY UPDATE " +
                        "anomaly_score=VALUES(anomaly_score), " +
                        "switch_count=VALUES(switch_count), " +
                        "consecutive_failures=VALUES(consecutive_failures), " +
                        "flagged_anomalous=VALUES(flagged_anomalous)";
                
                dbHelper.executeUpdate(sql, playerName, score, behavior.switchTimes.size(),
                        behavior.consecutiveFailures, behavior.flaggedAsAnomalous);
            }
        }).start();
    }
    
    /**
     * Tells API listeners about a flagged player; severity is the anomaly score scaled to 0..1.
     */
    private void fireAnomalyEvent(String playerName, String type, String description) {
        // For example, a score of 30 becomes a severity of 0.3.
        Bukkit.getPluginManager().callEvent(new AnomalyDetectedEvent(playerName, type, description,
                getAnomalyScore(playerName) / 100.0));
    }

    /**
     * Track failed connection attempts
     */
    public void recordFailedAttempt(String playerName) {
        PlayerBehavior behavior = playerBehaviors.computeIfAbsent(playerName, k -> new PlayerBehavior());
        behavior.consecutiveFailures++;
        
        // Ten failures in a row are allowed; the 11th flags the player, and every further failure
        // writes and fires again until resetFailureCounter runs.
        if (behavior.consecutiveFailures > 10) {
            behavior.flaggedAsAnomalous = true;
            saveAnomalyToDatabase(playerName);
            fireAnomalyEvent(playerName, "FAILED_ATTEMPTS", behavior.consecutiveFailures + " failed connection attempts");
        }
    }
    
    /**
     * Reset consecutive failures after successful connection
     */
    public void resetFailureCounter(String playerName) {
        // Players with no entry are ignored rather than added; recorded switch times are left as
        // they are.
        PlayerBehavior behavior = playerBehaviors.get(playerName);
        if (behavior != null) {
            behavior.consecutiveFailures = 0;
            behavior.flaggedAsAnomalous = false;
        }
    }
    
    /**
     * Calculate anomaly score (0-100)
     */
    public int getAnomalyScore(String playerName) {
        PlayerBehavior behavior = playerBehaviors.get(playerName);
        if (behavior == null) return 0;
        
        // Both parts are capped at 100 and averaged with integer division. Example with a
        // threshold of 25: 10 switches give 10*100/25 = 40 and 4 failures give 20, so the score is
        // (20+40)/2 = 30.
        int switches = behavior.switchTimes.size();
        int failureScore = Math.min(behavior.consecutiveFailures * 5, 100);
        int switchScore = Math.min((switches * 100) / abnormalSwitchesThreshold, 100);
        
        return (failureScore + switchScore) / 2;
    }
    
    /**
     * Get today's highest-scoring anomalies
     */
    public List<Map<String, Object>> getTopAnomalies(int limit) {
        // Only today's rows are ranked; the limit is bound as a query parameter.
        String sql = "SELECT player_name, anomaly_score FROM `" + tableName + "` " +
                     "WHERE DATE(timestamp) = CURDATE() ORDER BY anomaly_score DESC LIMIT ?";
        return dbHelper.executeQueryToList(sql, limit);
    }
    
    /**
     * Whether a player was flagged today
     */
    public boolean hasFlaggedAnomalies() {
        String sql = "SELECT player_name FROM `" + tableName + "` " +
                     "WHERE DATE(timestamp) = CURDATE() AND flagged_anomalous = TRUE LIMIT 1";
        // True when at least one of today's rows has the flag set.
        return !dbHelper.executeQueryToList(sql).isEmpty();
    }
    
    /**
     * Get player anomalies
     */
    public List<Map<String, Object>> getPlayerAnomalies(String playerName) {
        // Covers all days, returning the newest 50 rows.
        String sql = "SELECT anomaly_score, switch_count, consecutive_failures, flagged_anomalous, timestamp FROM `" +
                     tableName + "` WHERE player_name = ? ORDER BY timestamp DESC LIMIT 50";
        return dbHelper.executeQueryToList(sql, playerName);
    }
}
