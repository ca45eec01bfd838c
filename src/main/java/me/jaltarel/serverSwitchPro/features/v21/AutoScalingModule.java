/*
 * Sends a JSON high_load event to a configured webhook when a reported load reaches the threshold.
 * notifyHighLoad checks the threshold and the URL on the caller's thread and hands the POST to
 * V21FeatureSupport.runAsync. post logs failures as warnings rather than throwing.
 */
package me.jaltarel.serverSwitchPro.features.v21;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import me.jaltarel.serverSwitchPro.Main;
import me.jaltarel.serverSwitchPro.features.FeatureModule;

/**
 * Auto Scaling: posts a webhook when a server's load reaches the
 * configured load threshold.
 */
public class AutoScalingModule implements FeatureModule {
    private final Main plugin;

    public AutoScalingModule(Main plugin) { this.plugin = plugin; }

    @Override
    public void initialize() { plugin.getLogger().info("Auto Scaling hooks initialized"); }

    @Override
    public void disable() {}

    @Override
    public String getName() { return "Auto Scaling"; }

    public void notifyHighLoad(String serverName, double loadPercent) {
        double threshold = V21FeatureSupport.cfgDouble(plugin, "auto-scaling", "load-threshold", 0.85);
        // Loads equal to the threshold also post; with the 0.85 default a load of 0.9 continues
        // and 0.8 returns here.
        if (loadPercent < threshold) return;
        String hook = V21FeatureSupport.cfg(plugin, "auto-scaling", "webhook-url", "");
        if (hook.isEmpty()) return;
        // Example body: {"event":"high_load","server":"lobby","load":0.9}.
        V21FeatureSupport.runAsync(plugin, () -> post(hook,
                "{\"event\":\"high_load\",\"server\":\"" + serverName + "\",\"load\":" + loadPercent + "}"));
    }

    private void post(String hook, String json) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(hook).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = conn.getOutputStream()) {
                os.write(json.getBytes(StandardCharsets.UTF_8));
            }
            // Reading the response code sends the request and waits for the reply; the status is
            // ignored, so only exceptions are logged.
            conn.getResponseCode();
        } catch (Exception e) {
            plugin.getLogger().warning("Auto-scaling webhook failed: " + e.getMessage());
        }
    }
}
