/*
 * Posts a one-line chat message describing an event to a configured webhook. sendEvent returns at
 * once when no URL is set; otherwise the request runs inside V21FeatureSupport.runAsync. Any
 * failure there, including a malformed URL, is logged as a warning instead of reaching the caller.
 */
package me.jaltarel.serverSwitchPro.features.v21;

import com.google.gson.JsonObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import me.jaltarel.serverSwitchPro.Main;
import me.jaltarel.serverSwitchPro.features.FeatureModule;

public class DiscordIntegrationModule implements FeatureModule {
    private final Main plugin;

    public DiscordIntegrationModule(Main plugin) { this.plugin = plugin; }

    @Override
    public void initialize() { plugin.getLogger().info("Discord Integration initialized"); }

    @Override
    public void disable() {}

    @Override
    public String getName() { return "Discord Integration"; }

    public void sendEvent(String eventType, String playerName, String message) {
        String webhookUrl = V21FeatureSupport.cfg(plugin, "discord-integration", "webhook-url", "");
        // The URL is read on every call, so a changed config applies to the next event.
        if (webhookUrl.isEmpty()) return;
        V21FeatureSupport.runAsync(plugin, () -> {
            try {
                JsonObject payload = new JsonObject();
                // Gson escapes the text, so quotes or newlines stay valid JSON; join, Steve and
                // "joined lobby" give **[join]** `Steve` → joined lobby, which Discord markdown
                // shows as a bold tag and a code-styled name.
                payload.addProperty("content", "**[" + eventType + "]** `" + playerName + "` → " + message);

                URL url = new URL(webhookUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");

                try (OutputStream os = conn.getOutputStream()) {
                    os.write(payload.toString().getBytes(StandardCharsets.UTF_8));
                }
                // Calling getResponseCode sends the request and waits for the reply; the status is
                // not checked.
                conn.getResponseCode();
            } catch (Exception e) {
                plugin.getLogger().warning("Discord webhook failed: " + e.getMessage());
            }
        });
    }
}
