/*
 * Stores one preferred server per player name in a database table. initialize must create the
 * table first. recordAffinity upserts through runAsync, and getPreferredServer reads the row
 * directly.
 */
package me.jaltarel.serverSwitchPro.features.v21;

import java.util.List;
import java.util.Map;

import me.jaltarel.serverSwitchPro.Main;
import me.jaltarel.serverSwitchPro.features.FeatureModule;
import me.jaltarel.serverSwitchPro.utils.DatabaseHelper;

public class PlayerAffinityModule implements FeatureModule {
    private final Main plugin;
    private final DatabaseHelper db;

    public PlayerAffinityModule(Main plugin) {
        this.plugin = plugin;
        this.db = new DatabaseHelper(plugin);
    }

    @Override
    public void initialize() {
        V21FeatureSupport.ensureTable(db, "CREATE TABLE IF NOT EXISTS `" + V21FeatureSupport.table(plugin, "affinity") + "` "
                + "(player_name VARCHAR(64) PRIMARY KEY, preferred_server VARCHAR(64), "
                + "updated_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP)");
        plugin.getLogger().info("Player Affinity initialized");
    }

    @Override
    public void disable() { }

    @Override
    public String getName() { return "Player Affinity"; }

    /**
     * player_name is the primary key, so a repeat call overwrites the previous preferred server
     * instead of adding a row; names are stored as given, without case folding.
     */
    public void recordAffinity(final String player, final String server) {
        V21FeatureSupport.runAsync(plugin, () -> db.executeUpdate(
                "INSERT INTO `" + V21FeatureSupport.table(plugin, "affinity")
                        + "` (player_name, preferred_server) VALUES (?, ?) ON DUPLICATE KEY UPDATE preferred_server=VALUES(preferred_server)",
                player, server));
    }

    public String getPreferredServer(final String player) {
        final List<Map<String, Object>> rows = db.executeQueryToList(
                "SELECT preferred_server FROM `" + V21FeatureSupport.table(plugin, "affinity") + "` WHERE player_name=? LIMIT 1", player);
        // A player with no row gets null, which callers must handle.
        if (rows.isEmpty()) return null;
        return String.valueOf(rows.get(0).get("preferred_server"));
    }
}
