/*
 * Counts switches per server in a database table and lists the most-switched-to servers.
 * initialize creates the table. record increments a server's counter through runAsync, and getTop
 * reads the ranking directly.
 */
package me.jaltarel.serverSwitchPro.features.v21;

import java.util.List;
import java.util.Map;

import me.jaltarel.serverSwitchPro.Main;
import me.jaltarel.serverSwitchPro.features.FeatureModule;
import me.jaltarel.serverSwitchPro.utils.DatabaseHelper;

public class PopularityRankingModule implements FeatureModule {
    private final Main plugin;
    private final DatabaseHelper db;

    public PopularityRankingModule(Main plugin) {
        this.plugin = plugin;
        this.db = new DatabaseHelper(plugin);
    }

    @Override
    public void initialize() {
        V21FeatureSupport.ensureTable(db, "CREATE TABLE IF NOT EXISTS `" + V21FeatureSupport.table(plugin, "popularity") + "` "
                + "(server_name VARCHAR(64) PRIMARY KEY, switch_count INT DEFAULT 0, "
                + "updated_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP)");
        plugin.getLogger().info("Popularity Ranking initialized");
    }

    @Override
    public void disable() { }

    @Override
    public String getName() { return "Popularity Ranking"; }

    public void record(final String server) {
        // The first record for a server inserts switch_count 1, and each later call adds 1 through
        // the duplicate-key branch.
        V21FeatureSupport.runAsync(plugin, () -> db.executeUpdate(
                "INSERT INTO `" + V21FeatureSupport.table(plugin, "popularity")
                        + "` (server_name, switch_count) VALUES (?, 1) ON DUPLICATE KEY UPDATE switch_count=switch_count+1",
                server));
    }

    public List<Map<String, Object>> getTop(final int limit) {
        // limit is appended as a number, so getTop(3) ends the query with LIMIT 3; each row map
        // holds server_name and switch_count, highest count first.
        return db.executeQueryToList(
                "SELECT server_name, switch_count FROM `" + V21FeatureSupport.table(plugin, "popularity")
                        + "` ORDER BY switch_count DESC LIMIT " + limit);
    }
}
