/*
 * Posts JSON event notifications to a configured list of URLs. Each notify method returns at once
 * when webhooks are disabled. Otherwise it builds a payload with an event name and a millisecond
 * timestamp and hands it to sendWebhook, which posts it from a new thread to each URL in turn.
 * initialize reads the URL list from config into a copy-on-write list, so addWebhookUrl and
 * removeWebhookUrl can change it while a send thread is iterating. Such a thread keeps posting to
 * the list as it was when its loop began.
 */
package me.jaltarel.serverSwitchPro.features;

import com.google.gson.JsonObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import me.jaltarel.serverSwitchPro.Main;

public class WebhookModule implements FeatureModule {
    private final Main plugin;
    private List<String> webhookUrls;
    private boolean enableWebhooks;

    public WebhookModule(Main plugin) {
        this.plugin = plugin;
        // Replaced in initialize; until then it is an empty list.
        this.webhookUrls = new ArrayList<>();
    }

    @Override
    public void initialize() {
        this.enableWebhooks = plugin.getConfig().getBoolean("features.webhooks.enabled", false);
        // A missing key yields an empty list, and sends then post nowhere.
        this.webhookUrls = new CopyOnWriteArrayList<>(plugin.getConfig().getStringList("features.webhooks.urls"));
        plugin.getLogger().info("Webhook System initialized with " + webhookUrls.size() + " endpoints");
    }

    @Override
    public void disable() {
        // Clears the live list, so URLs added at runtime are lost too and later sends post
        // nowhere.
        webhookUrls.clear();
    }

    @Override
    public String getName() {
        return "Webhook System";
    }

    public void notifyPlayerSwitch(String playerName, String fromServer, String toServer) {
        if (!enableWebhooks) return;

        JsonObject payload = new JsonObject();
        payload.addProperty("event", "player_switch");
        payload.addProperty("player", playerName);
        payload.addProperty("from_server", fromServer);
        payload.addProperty("to_server", toServer);
        payload.addProperty("timestamp", System.currentTimeMillis());

        sendWebhook(payload);
    }

    public void notifyAnomalyDetected(String playerName, int anomalyScore) {
        if (!enableWebhooks) return;

        JsonObject payload = new JsonObject();
        payload.addProperty("event", "anomaly_detected");
        payload.addProperty("player", playerName);
        payload.addProperty("anomaly_score", anomalyScore);
        payload.addProperty("timestamp", System.currentTimeMillis());

        sendWebhook(payload);
    }

    public void notifyCapacityWarning(String serverName, double loadPercentage) {
        if (!enableWebhooks) return;

        JsonObject payload = new JsonObject();
        payload.addProperty("event", "capacity_warning");
        payload.addProperty("server", serverName);
        payload.addProperty("load_percent", loadPercentage);
        payload.addProperty("timestamp", System.currentTimeMillis());

        sendWebhook(payload);
    }

    private void sendWebhook(JsonObject payload) {
        new Thread(() -> {
            // URLs are tried one after another on the same thread, so a slow endpoint delays the
            // rest by up to 5 s to connect plus 5 s to read.
            for (String url : webhookUrls) {
                HttpURLConnection conn = null;
                try {
                    URL urlObj = new URL(url);
                    conn = (HttpURLConnection) urlObj.openConnection();

                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setDoOutput(true);
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);

                    String jsonString = payload.toString();
                    conn.getOutputStream().write(jsonString.getBytes());

                    // Reading the response code waits up to 5 s for the endpoint's reply.
                    int responseCode = conn.getResponseCode();
                    // Only exactly 200 counts as success; other 2xx codes such as 204 are logged
                    // as failures as well.
                    if (responseCode != 200) {
                        plugin.getLogger().warning("Webhook failed: " + url + " (Code: " + responseCode + ")");
                    }
                } catch (Exception e) {
                    // A failure on one URL is logged, and the loop moves on to the next URL.
                    plugin.getLogger().warning("Webhook error: " + e.getMessage());
                } finally {
                    if (conn != null) conn.disconnect();
                }
            }
        }).start();
    }

    /**
     * A URL already present, compared by exact string match, is not added again.
     */
    public void addWebhookUrl(String url) {
        if (!webhookUrls.contains(url)) {
            webhookUrls.add(url);
        }
    }

    /**
     * Removes the first exact match; a URL that is not present is ignored.
     */
    public void removeWebhookUrl(String url) {
        webhookUrls.remove(url);
    }
}
