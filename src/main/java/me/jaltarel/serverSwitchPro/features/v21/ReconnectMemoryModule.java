/*
 * Remembers each player's last server in a database table so it can be looked up later. initialize
 * creates the table keyed by player name. remember upserts through runAsync, and getLastServer
 * reads the row directly on the calling thread.
 */
package me.jaltarel.serverSwitchPro.features.v21;

import java.util.List;
import java.util.Map;

import me.jaltarel.serverSwitchPro.Main;
import me.jaltarel.serverSwitchPro.features.FeatureModule;
import me.jaltarel.serverSwitchPro.utils.DatabaseHelper;

public class ReconnectMemoryModule implements FeatureModule {
    private final Main plugin;
    private final DatabaseHelper db;

    public ReconnectMemoryModule(Main plugin) {
        this.plugin = plugin;
        this.db = new DatabaseHelper(plugin);
    }

    @Override
    public void initialize() {
        V21FeatureSupport.ensureTable(db, "CREATE TABLE IF NOT EXISTS `" + V21FeatureSupport.table(plugin, "reconnect") + "` "
                + "(player_name VARCHAR(64) PRIMARY KEY, last_server VARCHAR(64), "
                + "updated_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP)");
        plugin.getLogger().info("Reconnect Memory initialized");
    }

    @Override
    public void disable() { }

    @Override
    public String getName() { return "Reconnect Memory"; }

    public void remember(final String player, final String server) {
        // Each call replaces last_server for that player, so only the most recent server is kept,
        // and updated_at refreshes when the value changes.
        V21FeatureSupport.runAsync(plugin, () -> db.executeUpdate(
                "INSERT INTO `" + V21FeatureSupport.table(plugin, "reconnect")
                        + "` (player_name, last_server) VALUES (?, ?) ON DUPLICATE KEY UPDATE last_server=VALUES(last_server)",
                player, server));
    }

    public String getLastServer(final String player) {
        final List<Map<String, Object>> rows = db.executeQueryToList(
                "SELECT last_server FROM `" + V21FeatureSupport.table(plugin, "reconnect") + "` WHERE player_name=? LIMIT 1", player);
        // No row yields null; otherwise the stored value is converted with String.valueOf.
        if (rows.isEmpty()) return null;
        return String.valueOf(rows.get(0).get("last_server"));
    }
}
