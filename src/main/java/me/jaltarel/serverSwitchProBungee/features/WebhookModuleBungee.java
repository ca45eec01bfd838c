/*
 * Sends embed-style messages, an embeds array plus a short content line, to one or more configured
 * URLs. initialize fills the URL list and the enabled flag, and each notify method builds its
 * payload on the caller's thread. sendWebhook then posts the payload to every URL in turn on one
 * asynchronous task, retrying each URL separately. Results are only logged.
 */
package me.jaltarel.serverSwitchProBungee.features;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import me.jaltarel.serverSwitchProBungee.Main;

import net.md_5.bungee.config.Configuration;

public class WebhookModuleBungee implements FeatureModuleBungee {
    private final Main plugin;
    /**
     * Filled by initialize; while it is empty every notify call returns at once.
     */
    private List<String> webhookUrls;
    private boolean enableWebhooks;
    private int retryAttempts;
    private int timeoutMs;

    public WebhookModuleBungee(Main plugin) {
        this.plugin = plugin;
        this.webhookUrls = new ArrayList<>();
    }

    @Override
    public void initialize() {
        Configuration config = plugin.getConfig();
        
        this.enableWebhooks = config.getBoolean("features.webhooks.enabled", false);
        
        // Support both single URL and multiple URLs
        String singleUrl = config.getString("features.webhooks.url", "");
        // A non-empty single url wins and the urls list is then ignored: url a together with urls
        // [b, c] yields only a.
        if (!singleUrl.isEmpty()) {
            // Appends, so each further initialize call without a disable in between adds the same
            // URL again.
            webhookUrls.add(singleUrl);
        } else {
            // This branch replaces the list field with what the config returns, dropping anything
            // added earlier.
            webhookUrls = config.getStringList("features.webhooks.urls");
        }
        
        this.retryAttempts = config.getInt("features.webhooks.retry-attempts", 3);
        this.timeoutMs = config.getInt("features.webhooks.timeout-ms", 5000);

        // The module can end up enabled with no URLs; it only warns, and the notify guards then
        // skip sending.
        if (enableWebhooks && !webhookUrls.isEmpty()) {
            plugin.getLogger().info("✓ Webhook System initialized with " + webhookUrls.size() + " endpoint(s)");
        } else if (enableWebhooks) {
            plugin.getLogger().warning("⚠ Webhooks enabled but no URLs configured!");
        }
    }

    @Override
    public void disable() {
        webhookUrls.clear();
    }

    @Override
    public String getName() {
        return "Webhook Integration";
    }

    public void notifyPlayerSwitch(String playerName, String fromServer, String toServer) {
        // Checked on the caller's thread, so a disabled or URL-less module builds no payload at
        // all.
        if (!enableWebhooks || webhookUrls.isEmpty()) return;

        JsonObject payload = new JsonObject();
        JsonArray embeds = new JsonArray();

        JsonObject embed = new JsonObject();
        embed.addProperty("title", "⚡ Player Switched Servers");
        embed.addProperty("description", "**" + playerName + "** switched from **" +
                (fromServer != null ? fromServer : "Unknown") + "** to **" + toServer + "**");
        embed.addProperty("color", 3066993);  // Green color
        
        JsonArray fields = new JsonArray();
        // The fields array is attached empty, so receivers get an embed with no fields.
        embed.add("fields", fields);
        // Instant.toString gives an ISO-8601 UTC time, unlike the zone-less local time used by
        // WebhookIntegrationModuleBungee.
        embed.addProperty("timestamp", Instant.now().toString());
        embeds.add(embed);
        payload.add("embeds", embeds);

        // Simple text format
        payload.addProperty("content", "✅ " + playerName + " → " + toServer);

        sendWebhook(payload);
    }

    public void notifyAnomaly(String playerName, int score) {
        if (!enableWebhooks || webhookUrls.isEmpty()) return;

        JsonObject payload = new JsonObject();
        JsonArray embeds = new JsonArray();

        JsonObject embed = new JsonObject();
        embed.addProperty("title", "⚠️ Anomaly Detected");
        embed.addProperty("description", "**" + playerName + "** triggered anomaly detection with score **" + score + "**");
        embed.addProperty("color", 16711680);  // Red color

        JsonArray fields = new JsonArray();
        embed.add("fields", fields);
        embed.addProperty("timestamp", Instant.now().toString());
        embeds.add(embed);
        payload.add("embeds", embeds);
        payload.addProperty("content", "⚠️ Anomaly: " + playerName + " (Score: " + score + ")");

        sendWebhook(payload);
    }

    public void notifyServerFull(String serverName) {
        if (!enableWebhooks || webhookUrls.isEmpty()) return;

        JsonObject payload = new JsonObject();
        JsonArray embeds = new JsonArray();

        JsonObject embed = new JsonObject();
        embed.addProperty("title", "🔴 Server Full");
        embed.addProperty("description", "Server **" + serverName + "** is at maximum capacity");
        embed.addProperty("color", 16711680);  // Red

        JsonArray fields = new JsonArray();
        embed.add("fields", fields);
        embed.addProperty("timestamp", Instant.now().toString());
        embeds.add(embed);
        payload.add("embeds", embeds);
        payload.addProperty("content", "🔴 Server Full: " + serverName);

        sendWebhook(payload);
    }

    public void notifyPlayerDisconnect(String playerName, String lastServer) {
        if (!enableWebhooks || webhookUrls.isEmpty()) return;

        JsonObject payload = new JsonObject();
        JsonArray embeds = new JsonArray();

        JsonObject embed = new JsonObject();
        embed.addProperty("title", "🔌 Player Disconnected");
        embed.addProperty("description", "**" + playerName + "** disconnected from **" +
                (lastServer != null ? lastServer : "Unknown") + "**");
        embed.addProperty("color", 9807270);  // Gray color

        JsonArray fields = new JsonArray();
        embed.add("fields", fields);
        embed.addProperty("timestamp", Instant.now().toString());
        embeds.add(embed);
        payload.add("embeds", embeds);
        payload.addProperty("content", "🔌 " + playerName + " disconnected");

        sendWebhook(payload);
    }

    // Only the host is logged; webhook URLs usually carry an access token
    private static String redact(String url) {
        try {
            return new URL(url).getHost();
        } catch (Exception e) {
            return "(invalid URL)";
        }
    }

    private void sendWebhook(JsonObject payload) {
        // URLs are tried one after another on a single async task. A slow endpoint delays the
        // rest: with 3 tries and 5000 ms timeouts, one dead URL can hold later ones for about 32
        // s. The task walks a copy, so disable clearing the list does not break it off.
        List<String> urls = new ArrayList<>(webhookUrls);
        plugin.getProxy().getScheduler().runAsync(plugin, () -> {
            for (String url : urls) {
                int attempts = 0;
                boolean success = false;

                // For each URL, success ends the loop early; a retryAttempts of 0 or less skips
                // every URL and logs a failure for each one.
                while (attempts < retryAttempts && !success) {
                    HttpURLConnection conn = null;
                    try {
                        URL urlObj = new URL(url);
                        conn = (HttpURLConnection) urlObj.openConnection();
                        conn.setRequestMethod("POST");
                        conn.setRequestProperty("Content-Type", "application/json");
                        conn.setDoOutput(true);
                        conn.setConnectTimeout(timeoutMs);
                        conn.setReadTimeout(timeoutMs);

                        // Serialized on every attempt from the payload object, which the notify
                        // method no longer touches once it has called sendWebhook.
                        String jsonString = payload.toString();
                        try (OutputStream os = conn.getOutputStream()) {
                            // Writing the body sends the request; getResponseCode below then waits
                            // for the reply within the read timeout.
                            os.write(jsonString.getBytes("utf-8"));
                        }

                        int responseCode = conn.getResponseCode();
                        if (responseCode >= 200 && responseCode < 300) {
                            plugin.getLogger().info("✓ Webhook delivered: " + redact(url));
                            success = true;
                        } else {
                            // Non-2xx statuses are thrown here so they fall into the same catch as
                            // network errors and count as one attempt.
                            throw new Exception("HTTP " + responseCode);
                        }
                    } catch (Exception e) {
                        attempts++;
                        if (attempts < retryAttempts) {
                            try {
                                Thread.sleep(1000);  // Wait before retry
                            } catch (InterruptedException ie) {
                                // The interrupt flag is restored rather than swallowed, and the
                                // loop keeps going. Because the flag stays set, later sleeps on
                                // this thread throw at once, so any remaining tries run without
                                // the pause.
                                Thread.currentThread().interrupt();
                            }
                        }
                    } finally {
                        if (conn != null) {
                            conn.disconnect();
                        }
                    }
                }

                // Failure is logged per URL, showing only its host, and the loop moves on so one
                // bad endpoint does not stop delivery to the next.
                if (!success) {
                    plugin.getLogger().warning("✗ Webhook failed after " + retryAttempts + " attempts: " + redact(url));
                }
            }
        });
    }
}
