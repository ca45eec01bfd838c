/*
 * Posts small JSON event payloads to a single webhook URL, with retries. Each notify method
 * returns at once unless enabled is set and webhookUrl is non-empty. Otherwise it schedules a task
 * on the proxy scheduler that builds a JSON object with an event type, the event's fields and a
 * local timestamp, then hands its text to sendWebhook. sendWebhook posts the text, makes up to
 * retryAttempts tries with pauses between them, and logs the outcome instead of reporting it to
 * the caller. initialize sets the URL, flag, retry count and timeout that every notify method
 * reads.
 */
package me.jaltarel.serverSwitchProVelocity.features;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDateTime;

import me.jaltarel.serverSwitchProVelocity.ServerSwitchVelocity;

/**
 * Webhook Integration for Velocity
 */
public class WebhookIntegrationModuleVelocity implements FeatureModuleVelocity {
    private final ServerSwitchVelocity plugin;
    private String webhookUrl;
    private boolean enabled;
    private int retryAttempts;
    private int timeoutMs;
    private Gson gson;

    public WebhookIntegrationModuleVelocity(final ServerSwitchVelocity plugin) {
        this.plugin = plugin;
        this.gson = new Gson();
    }

    @Override
    public void initialize() {
        try {
            // Sets fixed values rather than config values: an empty URL, the flag off, 3 tries,
            // and a 5000 ms timeout used for both connect and read.
            this.webhookUrl = "";
            this.enabled = false;
            this.retryAttempts = 3;
            this.timeoutMs = 5000;
            plugin.getLogger().info("Webhook Integration initialized (Velocity)");
        } catch (Exception e) {
            plugin.getLogger().error("Failed to initialize Webhook Integration", e);
        }
    }

    @Override
    public void disable() {
    }

    @Override
    public String getName() {
        return "Webhook Integration";
    }

    public void notifyPlayerSwitch(final String playerName, final String fromServer, final String toServer) {
        // Checked on the caller's thread before any task is scheduled, so a call that fails this
        // check costs no scheduler work.
        if (!enabled || webhookUrl.isEmpty())
            return;

        // The payload is built inside the task, so the timestamp is the time the task runs, not
        // the time of the call; any failure is caught and logged there.
        plugin.getServer().getScheduler().buildTask(plugin, () -> {
            try {
                JsonObject payload = new JsonObject();
                payload.addProperty("event", "player-switch");
                payload.addProperty("player", playerName);
                payload.addProperty("from_server", fromServer);
                payload.addProperty("to_server", toServer);
                // LocalDateTime text carries no zone or offset, so a reader must know which zone
                // the proxy's clock uses.
                payload.addProperty("timestamp", LocalDateTime.now().toString());
                sendWebhook(payload.toString());
            } catch (Exception e) {
                plugin.getLogger().warn("Failed to send player switch webhook: " + e.getMessage());
            }
        }).schedule();
    }

    public void notifyAnomaly(final String playerName, final int score) {
        if (!enabled || webhookUrl.isEmpty())
            return;

        plugin.getServer().getScheduler().buildTask(plugin, () -> {
            try {
                JsonObject payload = new JsonObject();
                payload.addProperty("event", "anomaly-detected");
                payload.addProperty("player", playerName);
                // The score is added as a JSON number, not as a string.
                payload.addProperty("anomaly_score", score);
                payload.addProperty("timestamp", LocalDateTime.now().toString());
                sendWebhook(payload.toString());
            } catch (Exception e) {
                plugin.getLogger().warn("Failed to send anomaly webhook: " + e.getMessage());
            }
        }).schedule();
    }

    public void notifyServerFull(final String serverName) {
        if (!enabled || webhookUrl.isEmpty())
            return;

        plugin.getServer().getScheduler().buildTask(plugin, () -> {
            try {
                JsonObject payload = new JsonObject();
                payload.addProperty("event", "server-full");
                payload.addProperty("server", serverName);
                payload.addProperty("timestamp", LocalDateTime.now().toString());
                sendWebhook(payload.toString());
            } catch (Exception e) {
                plugin.getLogger().warn("Failed to send server-full webhook: " + e.getMessage());
            }
        }).schedule();
    }

    /**
     * Retries cover both I/O errors and non-2xx replies. With retryAttempts 3, a URL that keeps
     * failing gets three POSTs with two 1-second pauses and then one warning; with retryAttempts 0
     * the loop never runs and the warning says Unknown error.
     */
    private void sendWebhook(final String payload) throws Exception {
        int attempts = 0;
        Exception lastException = null;

        while (attempts < retryAttempts) {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(webhookUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setConnectTimeout(timeoutMs);
                connection.setReadTimeout(timeoutMs);
                connection.setDoOutput(true);

                // Closing the stream before getResponseCode completes the request body.
                try (OutputStream os = connection.getOutputStream()) {
                    byte[] input = payload.getBytes("utf-8");
                    os.write(input, 0, input.length);
                }

                int responseCode = connection.getResponseCode();
                if (responseCode >= 200 && responseCode < 300) {
                    plugin.getLogger().info("✓ Webhook sent successfully (Status: " + responseCode + ")");
                    return;
                }

                // Turning a non-2xx status into an exception sends it through the same retry path
                // as a network error, and its message becomes the one logged at the end.
                throw new Exception("HTTP " + responseCode);
            } catch (Exception e) {
                lastException = e;
                attempts++;

                // There is no pause after the last try.
                if (attempts < retryAttempts) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ie) {
                        // Restores the interrupt flag and keeps looping; with the flag set, later
                        // sleeps throw at once, so the remaining tries run without waiting.
                        Thread.currentThread().interrupt();
                    }
                }
            } finally {
                // Runs for every try, whether it succeeded or not, so each attempt opens a fresh
                // connection.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        plugin.getLogger()
                .warn("✗ Webhook failed after " + retryAttempts + " attempts: "
                        + (lastException != null ? lastException.getMessage() : "Unknown error"));
    }
}
