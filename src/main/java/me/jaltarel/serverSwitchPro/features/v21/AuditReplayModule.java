/*
 * Builds a readable timeline of one player's audit entries by fetching rows from the feature
 * registered as "audit-logs" and formatting each row as a single line.
 */
package me.jaltarel.serverSwitchPro.features.v21;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.jaltarel.serverSwitchPro.Main;
import me.jaltarel.serverSwitchPro.features.AuditLogModule;
import me.jaltarel.serverSwitchPro.features.FeatureModule;

public class AuditReplayModule implements FeatureModule {
    private final Main plugin;

    public AuditReplayModule(Main plugin) { this.plugin = plugin; }

    @Override
    public void initialize() { plugin.getLogger().info("Audit Replay initialized"); }

    @Override
    public void disable() {}

    @Override
    public String getName() { return "Audit Replay"; }

    public List<String> replayPlayer(String playerName, int limit) {
        // The cast throws if that registration holds some other type; a null lookup yields an
        // empty timeline instead.
        AuditLogModule audit = (AuditLogModule) plugin.getFeatureManager().getFeature("audit-logs");
        List<String> timeline = new ArrayList<>();
        if (audit == null) return timeline;
        List<Map<String, Object>> logs = audit.getPlayerLogs(playerName, limit);
        for (Map<String, Object> log : logs) {
            // Each line reads timestamp | action | source -> target, for example "... | SWITCH |
            // lobby -> survival", with "?" for any missing column.
            timeline.add(log.getOrDefault("timestamp", "?") + " | " + log.getOrDefault("action_type","?")
                    + " | " + log.getOrDefault("source_server","?") + " -> " + log.getOrDefault("target_server","?"));
        }
        return timeline;
    }
}
