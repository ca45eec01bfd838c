/*
 * Stores one fingerprint and IP per player in a "sessions" table and checks later logins against
 * the stored IP. initialize creates the table if it is missing. createFingerprint builds a UUID,
 * upserts the row asynchronously and returns the UUID at once. verify reads the stored IP
 * synchronously and compares it with the given one.
 */
package me.jaltarel.serverSwitchPro.features.v21;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.jaltarel.serverSwitchPro.Main;
import me.jaltarel.serverSwitchPro.features.FeatureModule;
import me.jaltarel.serverSwitchPro.utils.DatabaseHelper;

/**
 * Session Fingerprint
 */
public class SessionFingerprintModule implements FeatureModule {

    private final Main plugin;
    private final DatabaseHelper db;

    public SessionFingerprintModule(Main plugin) {
        this.plugin = plugin;
        this.db = new DatabaseHelper(plugin);
    }

    @Override
    public void initialize() {
        // player_name is the primary key, so each player has one row, and updated_at is refreshed
        // on every update of that row.
        V21FeatureSupport.ensureTable(db, "CREATE TABLE IF NOT EXISTS `"
                + V21FeatureSupport.table(plugin, "sessions")
                + "` (player_name VARCHAR(64) PRIMARY KEY, fingerprint VARCHAR(128), ip VARCHAR(45), "
                + "updated_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP)");
        plugin.getLogger().info("Session Fingerprint initialized");
    }

    @Override
    public void disable() {
    }

    @Override
    public String getName() {
        return "Session Fingerprint";
    }

    public String createFingerprint(String player, String ip) {
        // nameUUIDFromBytes builds a name-based UUID from these bytes. Including the current time
        // makes repeated calls for the same player and IP differ.
        String fp = UUID.nameUUIDFromBytes((player + ":" + ip + ":" + System.currentTimeMillis()).getBytes()).toString();
        // The write runs asynchronously, so a verify made straight after may still see the
        // previous row.
        V21FeatureSupport.runAsync(plugin, () -> db.executeUpdate(
                "INSERT INTO `" + V21FeatureSupport.table(plugin, "sessions") + "` (player_name, fingerprint, ip) "
                        + "VALUES (?, ?, ?) ON DUPLICATE KEY UPDATE fingerprint=VALUES(fingerprint), ip=VALUES(ip)",
                player, fp, ip));
        return fp;
    }

    public boolean verify(String player, String ip) {
        List<Map<String, Object>> rows = db.executeQueryToList(
                "SELECT ip FROM `" + V21FeatureSupport.table(plugin, "sessions") + "` WHERE player_name=? LIMIT 1",
                player);
        // With no stored row, the player has never been fingerprinted, and verification passes.
        if (rows.isEmpty()) {
            return true;
        }
        // String.valueOf turns a null column into "null", which never equals a real IP string.
        return ip.equals(String.valueOf(rows.get(0).get("ip")));
    }
}
