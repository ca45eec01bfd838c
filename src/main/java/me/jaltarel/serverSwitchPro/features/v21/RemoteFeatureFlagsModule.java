/*
 * Periodically fetches a JSON object by HTTP GET from the configured URL and copies each value
 * whose key names a valid feature into "features.<key>.enabled" in the plugin config, then saves
 * the config. The fetch runs on an asynchronous repeating scheduler task. initialize starts that
 * task and keeps its id, and disable cancels the task by that id, so disable does nothing if
 * initialize never ran. An empty URL makes a poll return at once. Any exception during a poll is
 * logged at fine level, and the config save for that round is skipped.
 */
package me.jaltarel.serverSwitchPro.features.v21;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import me.jaltarel.serverSwitchPro.Main;
import me.jaltarel.serverSwitchPro.features.FeatureManager;
import me.jaltarel.serverSwitchPro.features.FeatureModule;
import me.jaltarel.serverSwitchPro.utils.GsonCompat;

import org.bukkit.Bukkit;

/**
 * Remote Feature Flags
 * Polls a remote endpoint to update feature states.
 */
public class RemoteFeatureFlagsModule implements FeatureModule {

    private final Main plugin;
    /**
     * -1 means no task is scheduled, and disable checks for it before cancelling.
     */
    private int taskId = -1;

    public RemoteFeatureFlagsModule(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public void initialize() {
        // The poll interval is in seconds, with 300 as the default.
        int interval = V21FeatureSupport.cfgInt(plugin, "remote-feature-flags", "poll-interval-seconds", 300);
        // Bukkit counts in ticks, 20 per second, so the first poll comes after 20 ticks (one
        // second) and then every interval * 20 ticks; for example, 300 s gives 6000 ticks.
        taskId = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::poll, 20L, interval * 20L)
                .getTaskId();
        plugin.getLogger().info("Remote Feature Flags initialized");
    }

    @Override
    public void disable() {
        if (taskId != -1) {
            Bukkit.getScheduler().cancelTask(taskId);
        }
    }

    @Override
    public String getName() {
        return "Remote Feature Flags";
    }

    private void poll() {
        // The URL is read again on every poll, so a changed value takes effect at the next run.
        String url = V21FeatureSupport.cfg(plugin, "remote-feature-flags", "url", "");
        if (url.isEmpty()) {
            return;
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            // Connect timeout of 5000 ms.
            conn.setConnectTimeout(5000);
            StringBuilder sb = new StringBuilder();
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                // readLine drops line terminators, so the body is joined without newlines, which
                // JSON parsing does not need.
                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }
            }
            JsonObject json = GsonCompat.parseObject(sb.toString());
            FeatureManager fm = plugin.getFeatureManager();
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                String key = entry.getKey();
                // Keys that FeatureManager does not recognise are skipped, so the endpoint cannot
                // create new feature entries.
                if (fm.isValidFeature(key)) {
                    // A value Gson cannot read as a boolean throws, and the catch below logs it,
                    // which ends the loop before the save.
                    plugin.getConfig().set("features." + key + ".enabled", entry.getValue().getAsBoolean());
                }
            }
            // The config is saved once, after every key has been applied.
            plugin.saveConfig();
        } catch (Exception e) {
            plugin.getLogger().fine("Remote feature flag poll failed: " + e.getMessage());
        }
    }
}
