/*
 * Sends embed-style notifications for player switches, anomalies, full servers and disconnects to
 * one or more webhook URLs. initialize reads the enabled flag, retry count, timeout and URLs from
 * the features.webhooks section of the config. Each notify method checks the flag and the URL
 * list, builds a payload with an embeds array and a short content line, and passes it to
 * sendWebhook. sendWebhook copies the URL list and schedules one task that posts to each URL with
 * its own retries. disable empties the URL list, after which notify calls return early.
 */
package me.jaltarel.serverSwitchProVelocity.features;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import me.jaltarel.serverSwitchProVelocity.ServerSwitchVelocity;
import me.jaltarel.serverSwitchProVelocity.SimpleYamlConfig;

/**
 * Webhook Integration Module for Velocity
 */
public class WebhookModuleVelocity implements FeatureModuleVelocity {
    private final ServerSwitchVelocity plugin;
    /**
     * Filled only by initialize and emptied by disable; the notify methods and sendWebhook read
     * it.
     */
    private List<String> webhookUrls;
    /**
     * Read on every notify call; false makes each of them return without building a payload.
     */
    private boolean enableWebhooks;
    private int retryAttempts;
    private int timeoutMs;

    public WebhookModuleVelocity(final ServerSwitchVelocity plugin) {
        this.plugin = plugin;
        // Starts empty, so notify calls made before initialize return early.
        this.webhookUrls = new ArrayList<>();
    }

    @Override
    public void initialize() {
        // Reading stops at the first exception, which is logged, so any field read after that
        // point keeps its previous value (false or 0 on first use).
        try {
            SimpleYamlConfig config = plugin.getConfig();

            enableWebhooks = config.getBoolean(false, new String[]{"features", "webhooks", "enabled"});
            // Missing keys give 3 tries and a 5000 ms timeout, and the timeout applies to both
            // connect and read.
            retryAttempts = config.getInt(3, new String[]{"features", "webhooks", "retry-attempts"});
            timeoutMs = config.getInt(5000, new String[]{"features", "webhooks", "timeout-ms"});

            // The single url and the urls list are combined, with the single URL first. There is
            // no duplicate check, so a URL given in both receives each payload twice.
            String singleUrl = config.getStringWithDefault("", "features", "webhooks", "url");
            if (!singleUrl.isEmpty()) {
                webhookUrls.add(singleUrl);
            }

            List<String> urls = config.getStringList("features", "webhooks", "urls");
            if (!urls.isEmpty()) {
                webhookUrls.addAll(urls);
            }

            // This only chooses which line to log. A disabled flag with URLs present still leaves
            // the list filled, and the notify methods check the flag themselves.
            if (enableWebhooks && !webhookUrls.isEmpty()) {
                plugin.getLogger().info("✓ Webhook System initialized - " + webhookUrls.size() + " endpoint(s)");
            } else {
                plugin.getLogger().info("⚠ Webhook System initialized but disabled or no URLs configured");
            }
        } catch (Exception e) {
            plugin.getLogger().error("Failed to initialize Webhook System", e);
        }
    }

    @Override
    public void disable() {
        // Clearing the list makes every notify method return early; tasks already scheduled keep
        // their own copies and still send.
        webhookUrls.clear();
    }

    @Override
    public String getName() {
        return "Webhook Integration";
    }

    public void notifyPlayerSwitch(final String playerName, final String fromServer, final String toServer) {
        // Checked on the caller's thread; sendWebhook copies the list for the scheduled task.
        if (!enableWebhooks || webhookUrls.isEmpty()) {
            return;
        }

        JsonObject payload = new JsonObject();
        JsonArray embeds = new JsonArray();
        JsonObject embed = new JsonObject();

        embed.addProperty("title", "⚡ Player Switched Servers");
        // A null fromServer is shown as Unknown; toServer has no such check, so a null value
        // appears as the text null.
        embed.addProperty("description", "**" + playerName + "** switched from **"
                + (fromServer != null ? fromServer : "Unknown") + "** to **" + toServer + "**");
        embed.addProperty("color", 3066993);
        embed.add("fields", new JsonArray());
        // Instant text is UTC in ISO-8601 form. It is taken when the notify method is called, not
        // when the task sends it.
        embed.addProperty("timestamp", Instant.now().toString());

        embeds.add(embed);
        payload.add("embeds", embeds);
        // content carries a plain one-line summary alongside the embed.
        payload.addProperty("content", "✅ " + playerName + " → " + toServer);

        sendWebhook(payload);
    }

    public void notifyAnomaly(final String playerName, final int score) {
        if (!enableWebhooks || webhookUrls.isEmpty()) {
            return;
        }

        JsonObject payload = new JsonObject();
        JsonArray embeds = new JsonArray();
        JsonObject embed = new JsonObject();

        embed.addProperty("title", "\u26a0\ufe0f Anomaly Detected");
        // The numeric score is inserted as text into both the description and the content line.
        embed.addProperty("description", "**" + playerName + "** triggered anomaly detection with score **" + score + "**");
        embed.addProperty("color", 0xFF0000);
        embed.add("fields", new JsonArray());
        embed.addProperty("timestamp", Instant.now().toString());

        embeds.add(embed);
        payload.add("embeds", embeds);
        payload.addProperty("content", "\u26a0\ufe0f Anomaly: " + playerName + " (Score: " + score + ")");

        sendWebhook(payload);
    }

    public void notifyServerFull(final String serverName) {
        if (!enableWebhooks || webhookUrls.isEmpty()) {
            return;
        }

        JsonObject payload = new JsonObject();
        JsonArray embeds = new JsonArray();
        JsonObject embed = new JsonObject();

        embed.addProperty("title", "🔴 Server Full");
        embed.addProperty("description", "Server **" + serverName + "** is at maximum capacity");
        embed.addProperty("color", 0xFF0000);
        embed.add("fields", new JsonArray());
        embed.addProperty("timestamp", Instant.now().toString());

        embeds.add(embed);
        payload.add("embeds", embeds);
        payload.addProperty("content", "🔴 Server Full: " + serverName);

        sendWebhook(payload);
    }

    public void notifyPlayerDisconnect(final String playerName, final String lastServer) {
        if (!enableWebhooks || webhookUrls.isEmpty()) {
            return;
        }

        JsonObject payload = new JsonObject();
        JsonArray embeds = new JsonArray();
        JsonObject embed = new JsonObject();

        embed.addProperty("title", "🔌 Player Disconnected");
        // A null lastServer falls back to Unknown, as fromServer does in notifyPlayerSwitch.
        embed.addProperty("description", "**" + playerName + "** disconnected from **"
                + (lastServer != null ? lastServer : "Unknown") + "**");
        embed.addProperty("color", 0x95A5A6);
        embed.add("fields", new JsonArray());
        embed.addProperty("timestamp", Instant.now().toString());

        embeds.add(embed);
        payload.add("embeds", embeds);
        payload.addProperty("content", "🔌 " + playerName + " disconnected");

        sendWebhook(payload);
    }

    private void sendWebhook(final JsonObject payload) {
        // One task per notification posts to every URL in turn, so a slow endpoint delays the ones
        // after it. The task walks a copy, so disable or initialize changing the list meanwhile
        // does not break it off.
        List<String> urls = new ArrayList<>(webhookUrls);
        // The task runs on the proxy scheduler, so callers return before any HTTP request is made
        // and never see delivery failures.
        plugin.getServer().getScheduler().buildTask(plugin, () -> {
            for (String url : urls) {
                int attempts = 0;
                boolean success = false;

                // success ends the loop for this URL after the first 2xx reply. With retryAttempts
                // 3, a URL that always fails gets three POSTs and two 1-second pauses before its
                // warning, and then the next URL is tried.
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

                        // The shared payload object is serialized again on each try and for each
                        // URL.
                        String jsonString = payload.toString();
                        try (OutputStream os = conn.getOutputStream()) {
                            os.write(jsonString.getBytes("utf-8"));
                        }

                        int responseCode = conn.getResponseCode();
                        if (responseCode >= 200 && responseCode < 300) {
                            plugin.getLogger().info("✓ Webhook delivered: " + url);
                            success = true;
                        } else {
                            // A non-2xx reply is thrown so it follows the retry path of network
                            // errors; the exception itself is not logged, only the final failure
                            // line.
                            throw new Exception("HTTP " + responseCode);
                        }
                    } catch (Exception e) {
                        attempts++;
                        if (attempts < retryAttempts) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException ie) {
                                // Keeps the interrupt flag set; later sleeps in this task then
                                // throw at once, so the remaining tries and URLs proceed without
                                // pauses.
                                Thread.currentThread().interrupt();
                            }
                        }
                    } finally {
                        // Each try closes its own connection whatever the outcome.
                        if (conn != null) {
                            conn.disconnect();
                        }
                    }
                }

                // With retryAttempts 0 or less, no POST is made and every URL is reported as
                // failed after that many attempts.
                if (!success) {
                    plugin.getLogger().warn("✗ Webhook failed after " + retryAttempts + " attempts: " + url);
                }
            }
        }).schedule();
    }
}
