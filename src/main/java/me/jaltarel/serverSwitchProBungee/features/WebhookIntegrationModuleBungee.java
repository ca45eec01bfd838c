/*
 * Posts flat JSON event notices to one configured URL. Each notify method checks the enabled flag
 * set by initialize, then schedules a zero-delay proxy task. That task builds a payload with an
 * event name, the event's fields and a local timestamp, and hands it to sendWebhook, which retries
 * failures and sleeps between tries on the task's thread. Outcomes end in a log line; nothing is
 * returned to the caller.
 */
package me.jaltarel.serverSwitchProBungee.features;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDateTime;
import java.util.concurrent.TimeUnit;

import me.jaltarel.serverSwitchProBungee.Main;

import net.md_5.bungee.config.Configuration;

public class WebhookIntegrationModuleBungee implements FeatureModuleBungee {
    private final Main plugin;
    private String webhookUrl;
    /**
     * Forced off by initialize when the URL is empty, so notify calls become no-ops even if the
     * config flag is on.
     */
    private boolean enabled;
    private int retryAttempts;
    private int timeoutMs;
    private Gson gson;
    
    public WebhookIntegrationModuleBungee(Main plugin) {
        this.plugin = plugin;
        this.gson = new Gson();
    }
    
    @Override
    public void initialize() {
        Configuration config = plugin.getConfig();
        // Defaults here are off and empty, so without config keys the module stays silent.
        this.enabled = config.getBoolean("features.webhooks.enabled", false);
        this.webhookUrl = config.getString("features.webhooks.url", "");
        this.retryAttempts = config.getInt("features.webhooks.retry-attempts", 3);
        this.timeoutMs = config.getInt("features.webhooks.timeout-ms", 5000);
        
        // An enabled flag with no url key gives an empty URL, a warning, and enabled reset to
        // false.
        if (enabled && webhookUrl.isEmpty()) {
            plugin.getLogger().warning("Webhooks enabled but URL not configured!");
            enabled = false;
        }
        
        if (enabled) {
            plugin.getLogger().info("Webhook Integration initialized - URL: " + redact(webhookUrl));
        }
    }
    
    // Only the host is logged; webhook URLs usually carry an access token
    private static String redact(String url) {
        try {
            // A malformed URL throws from the constructor and is logged as a placeholder instead
            // of aborting initialize.
            return new URL(url).getHost();
        } catch (Exception e) {
            return "(invalid URL)";
        }
    }
    
    @Override
    public void disable() {
    }
    
    @Override
    public String getName() {
        return "Webhook Integration";
    }
    
    public void notifyPlayerSwitch(String playerName, String fromServer, String toServer) {
        if (!enabled || webhookUrl.isEmpty()) return;
        
        // Even with zero delay, the HTTP work moves off the calling thread, so the caller never
        // waits on the network.
        plugin.getProxy().getScheduler().schedule(plugin, () -> {
            try {
                JsonObject payload = new JsonObject();
                payload.addProperty("event", "player-switch");
                payload.addProperty("player", playerName);
                payload.addProperty("from_server", fromServer);
                payload.addProperty("to_server", toServer);
                // LocalDateTime carries no zone, so the timestamp is the proxy's local wall-clock
                // time without an offset.
                payload.addProperty("timestamp", LocalDateTime.now().toString());
                
                sendWebhook(payload.toString());
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to send player switch webhook: " + e.getMessage());
            }
        }, 0, TimeUnit.MILLISECONDS);
    }
    
    public void notifyAnomaly(String playerName, int score) {
        if (!enabled || webhookUrl.isEmpty()) return;
        
        plugin.getProxy().getScheduler().schedule(plugin, () -> {
            try {
                JsonObject payload = new JsonObject();
                payload.addProperty("event", "anomaly-detected");
                payload.addProperty("player", playerName);
                payload.addProperty("anomaly_score", score);
                payload.addProperty("timestamp", LocalDateTime.now().toString());
                
                sendWebhook(payload.toString());
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to send anomaly webhook: " + e.getMessage());
            }
        }, 0, TimeUnit.MILLISECONDS);
    }
    
    public void notifyServerFull(String serverName) {
        if (!enabled || webhookUrl.isEmpty()) return;
        
        plugin.getProxy().getScheduler().schedule(plugin, () -> {
            try {
                JsonObject payload = new JsonObject();
                payload.addProperty("event", "server-full");
                payload.addProperty("server", serverName);
                payload.addProperty("timestamp", LocalDateTime.now().toString());
                
                sendWebhook(payload.toString());
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to send server-full webhook: " + e.getMessage());
            }
        }, 0, TimeUnit.MILLISECONDS);
    }
    
    private void sendWebhook(String payload) throws Exception {
        int attempts = 0;
        Exception lastException = null;
        
        // retryAttempts is the total number of tries, not extra retries; a value of 0 or less
        // sends nothing and goes straight to the failure log.
        while (attempts < retryAttempts) {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(webhookUrl);
                connection = (HttpURLConnection) url.openConnection();
                
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setConnectTimeout(timeoutMs);
                connection.setReadTimeout(timeoutMs);
                // setDoOutput must be set before getOutputStream is called, which is what allows
                // the request body to be written.
                connection.setDoOutput(true);
                
                try (OutputStream os = connection.getOutputStream()) {
                    byte[] input = payload.getBytes("utf-8");
                    os.write(input, 0, input.length);
                }
                
                // getResponseCode completes the request; any status outside 200-299 becomes an
                // exception so it shares the retry path with network errors.
                int responseCode = connection.getResponseCode();
                if (responseCode >= 200 && responseCode < 300) {
                    plugin.getLogger().info("✓ Webhook sent successfully (Status: " + responseCode + ")");
                    return;  // Success
                } else {
                    throw new Exception("HTTP " + responseCode);
                }
            } catch (Exception e) {
                lastException = e;
                attempts++;
                if (attempts < retryAttempts) {
                    // Fixed one-second pause. With the defaults of 3 tries and 5000 ms connect and
                    // read timeouts, a dead endpoint can hold the task for about 3 × 10 s plus 2
                    // s. An interrupted sleep throws out of sendWebhook and is logged by the
                    // task's catch.
                    Thread.sleep(1000);  // Wait before retry
                }
            } finally {
                if (connection != null) {
                    // Disconnecting in finally releases the connection on success, on error status
                    // and on exceptions alike.
                    connection.disconnect();
                }
            }
        }
        
        // Reached only when every try failed, since success returns early; lastException is null
        // only if no try ran at all.
        plugin.getLogger().warning("✗ Webhook failed after " + retryAttempts + " attempts: " +
                (lastException != null ? lastException.getMessage() : "Unknown error"));
    }
}
