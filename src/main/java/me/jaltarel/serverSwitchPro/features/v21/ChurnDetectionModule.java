/*
 * Stores each player server switch as a timestamped row and later flags a player whose latest
 * switch is no older than a configured number of seconds. initialize must run first: it reads the
 * threshold and creates the table. recordSwitch then writes to that table asynchronously, and
 * isChurn reads it on the calling thread. The SQL uses TIMESTAMPDIFF, NOW() and an inline INDEX,
 * which is MySQL-style syntax.
 */
package me.jaltarel.serverSwitchPro.features.v21;

import java.util.List;
import java.util.Map;

import me.jaltarel.serverSwitchPro.Main;
import me.jaltarel.serverSwitchPro.features.FeatureModule;
import me.jaltarel.serverSwitchPro.utils.DatabaseHelper;

public class ChurnDetectionModule implements FeatureModule {
    private final Main plugin;
    private final DatabaseHelper db;
    /**
     * Zero until initialize runs, so an earlier isChurn only matches a switch made within the same
     * second.
     */
    private int thresholdSeconds;

    public ChurnDetectionModule(Main plugin) {
        this.plugin = plugin;
        this.db = new DatabaseHelper(plugin);
    }

    @Override
    public void initialize() {
        thresholdSeconds = V21FeatureSupport.cfgInt(plugin, "churn-detection", "disconnect-within-seconds", 60);
        V21FeatureSupport.ensureTable(db, "CREATE TABLE IF NOT EXISTS `" + V21FeatureSupport.table(plugin, "churn")
                + "` (player_name VARCHAR(64), server_name VARCHAR(64), switched_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP, INDEX(player_name))");
        plugin.getLogger().info("Churn Detection initialized");
    }

    @Override
    public void disable() {}

    @Override
    public String getName() { return "Churn Detection"; }

    public void recordSwitch(String playerName, String serverName) {
        // The insert is queued, so an isChurn call made right after may not yet see this row.
        V21FeatureSupport.runAsync(plugin, () -> db.executeUpdate(
                "INSERT INTO `" + V21FeatureSupport.table(plugin, "churn") + "` (player_name, server_name) VALUES (?, ?)",
                playerName, serverName));
    }

    /** A player is "churning" if their last switch happened within the threshold. */
    public boolean isChurn(String playerName) {
        List<Map<String, Object>> r = db.executeQueryToList("SELECT TIMESTAMPDIFF(SECOND, switched_at, NOW()) AS secs FROM `"
                + V21FeatureSupport.table(plugin, "churn") + "` WHERE player_name=? ORDER BY switched_at DESC LIMIT 1", playerName);
        if (r.isEmpty()) return false;
        Object secs = r.get(0).get("secs");
        // Example: with the 60-second default, a switch 45 seconds ago gives true and one 61
        // seconds ago false; a null or non-numeric secs gives false.
        return secs instanceof Number && ((Number) secs).intValue() <= thresholdSeconds;
    }
}
