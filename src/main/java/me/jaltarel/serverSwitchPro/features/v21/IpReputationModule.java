/*
 * Keeps a per-IP reputation score in a database table and reports whether an address is blocked.
 * initialize must run first, because it reads the threshold and creates the table that both other
 * methods use. recordIncident adds a weight to the score through runAsync. isBlocked reads the
 * score directly on the calling thread and compares it with the threshold.
 */
package me.jaltarel.serverSwitchPro.features.v21;

import java.util.List;
import java.util.Map;

import me.jaltarel.serverSwitchPro.Main;
import me.jaltarel.serverSwitchPro.features.FeatureModule;
import me.jaltarel.serverSwitchPro.utils.DatabaseHelper;

public class IpReputationModule implements FeatureModule {
    private final Main plugin;
    private final DatabaseHelper db;
    /**
     * Defaults to 80; a score equal to the threshold already counts as blocked.
     */
    private int blockThreshold;

    public IpReputationModule(Main plugin) {
        this.plugin = plugin;
        this.db = new DatabaseHelper(plugin);
    }

    @Override
    public void initialize() {
        this.blockThreshold = V21FeatureSupport.cfgInt(plugin, "ip-reputation", "block-threshold", 80);
        V21FeatureSupport.ensureTable(db, "CREATE TABLE IF NOT EXISTS `" + V21FeatureSupport.table(plugin, "ip_rep") + "` "
                + "(ip VARCHAR(45) PRIMARY KEY, score INT DEFAULT 0, incidents INT DEFAULT 0, "
                + "updated_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP)");
        plugin.getLogger().info("IP Reputation initialized");
    }

    @Override
    public void disable() { }

    @Override
    public String getName() { return "IP Reputation"; }

    public void recordIncident(final String ip, final int weight) {
        // The first incident for an IP inserts score=weight and incidents=1, and later incidents
        // add to both; for example, weights 50 then 40 give a score of 90.
        V21FeatureSupport.runAsync(plugin, () -> db.executeUpdate(
                "INSERT INTO `" + V21FeatureSupport.table(plugin, "ip_rep")
                        + "` (ip, score, incidents) VALUES (?, ?, 1) ON DUPLICATE KEY UPDATE score=score+VALUES(score), incidents=incidents+1",
                ip, weight));
    }

    public boolean isBlocked(final String ip) {
        final List<Map<String, Object>> rows = db.executeQueryToList(
                "SELECT score FROM `" + V21FeatureSupport.table(plugin, "ip_rep") + "` WHERE ip=? LIMIT 1", ip);
        if (rows.isEmpty()) return false;
        final Object score = rows.get(0).get("score");
        // No row, or a score that is not a Number, means not blocked; with the default threshold,
        // a score of 90 blocks.
        return score instanceof Number && ((Number) score).intValue() >= blockThreshold;
    }
}
