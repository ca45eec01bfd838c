/*
 * Counts server switches by hour of day and day of week in a database table and reads the counts
 * back as a map. initialize creates the table. recordSwitch takes the current local time on the
 * calling thread and upserts the matching cell asynchronously. getHeatmap queries every row on the
 * calling thread.
 */
package me.jaltarel.serverSwitchPro.features.v21;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.jaltarel.serverSwitchPro.Main;
import me.jaltarel.serverSwitchPro.features.FeatureModule;
import me.jaltarel.serverSwitchPro.utils.DatabaseHelper;

public class HeatmapModule implements FeatureModule {
    private final Main plugin;
    private final DatabaseHelper db;

    public HeatmapModule(Main plugin) {
        this.plugin = plugin;
        this.db = new DatabaseHelper(plugin);
    }

    @Override
    public void initialize() {
        // The composite primary key lets the ON DUPLICATE KEY clause in recordSwitch bump one row
        // per slot, so the table holds at most 24 × 7 = 168 rows.
        V21FeatureSupport.ensureTable(db, "CREATE TABLE IF NOT EXISTS `"
                + V21FeatureSupport.table(plugin, "heatmap")
                + "` (hour_slot INT, day_of_week INT, switch_count INT DEFAULT 0, PRIMARY KEY(hour_slot, day_of_week))");
        plugin.getLogger().info("Heatmap initialized");
    }

    @Override
    public void disable() {}

    @Override
    public String getName() { return "Heatmap"; }

    public void recordSwitch() {
        LocalDateTime now = LocalDateTime.now();
        int hour = now.getHour();
        // Hours run 0 to 23 and days 1 (Monday) to 7 (Sunday), taken in the JVM's default time
        // zone.
        int dow = now.getDayOfWeek().getValue();
        // The time is read before the async hop, so a delayed task still counts the moment of the
        // switch.
        V21FeatureSupport.runAsync(plugin, () -> db.executeUpdate(
                "INSERT INTO `" + V21FeatureSupport.table(plugin, "heatmap")
                + "` (hour_slot, day_of_week, switch_count) VALUES (?, ?, 1) ON DUPLICATE KEY UPDATE switch_count=switch_count+1",
                hour, dow));
    }

    public Map<String, Integer> getHeatmap() {
        List<Map<String, Object>> rows = db.executeQueryToList("SELECT hour_slot, day_of_week, switch_count FROM `"
                + V21FeatureSupport.table(plugin, "heatmap") + "`");
        Map<String, Integer> result = new HashMap<>();
        for (Map<String, Object> r : rows) {
            // Keys take the form day:hour, so Wednesday at 14:00 becomes "3:14".
            result.put(r.get("day_of_week") + ":" + r.get("hour_slot"),
                    ((Number) r.get("switch_count")).intValue());
        }
        return result;
    }
}
