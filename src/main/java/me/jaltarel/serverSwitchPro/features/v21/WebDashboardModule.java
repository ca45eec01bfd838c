/*
 * Feature module that runs a JDK HttpServer answering every path with JSON built fresh per
 * request: the plugin version, the premium flag and a features object copied from the feature
 * manager's name-to-boolean status map. initialize creates and starts the server and keeps it in
 * the server field for disable to stop; respond writes the UTF-8 body with a JSON content type and
 * closes the stream.
 */
package me.jaltarel.serverSwitchPro.features.v21;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import me.jaltarel.serverSwitchPro.Main;
import me.jaltarel.serverSwitchPro.features.FeatureModule;

/**
 * Web dashboard: serves the plugin's version, premium flag and each known feature's on/off state as JSON.
 */
public class WebDashboardModule implements FeatureModule {
    private final Main plugin;
    private HttpServer server;

    public WebDashboardModule(Main plugin) { this.plugin = plugin; }

    @Override
    public void initialize() {
        // The port is read from the web-dashboard config section and falls back to 8765.
        int port = V21FeatureSupport.cfgInt(plugin, "web-dashboard", "port", 8765);
        try {
            // Backlog 0 leaves the queue length to the system default; a bind failure such as a
            // port in use lands in the catch and leaves server null, so disable then skips the
            // stop.
            server = HttpServer.create(new InetSocketAddress(port), 0);
            server.createContext("/", this::handleDashboard);
            // A null executor runs each handler on the thread that start creates.
            server.setExecutor(null);
            server.start();
            plugin.getLogger().info("Web dashboard running on port " + port);
        } catch (IOException e) {
            plugin.getLogger().warning("Web dashboard failed: " + e.getMessage());
        }
    }

    @Override
    public void disable() {
        // A delay of 0 closes the server at once without waiting for exchanges still running.
        if (server != null) server.stop(0);
    }

    @Override
    public String getName() { return "Web Dashboard"; }

    /**
     * Called for any request path and method, since the context is registered on the root.
     */
    private void handleDashboard(HttpExchange ex) throws IOException {
        JsonObject payload = new JsonObject();
        payload.addProperty("version", plugin.getDescription().getVersion());
        payload.addProperty("premium", plugin.isPremium());
        JsonObject features = new JsonObject();
        for (Map.Entry<String, Boolean> feature : plugin.getFeatureManager().getFeatureStatus().entrySet()) {
            features.addProperty(feature.getKey(), feature.getValue());
        }
        payload.add("features", features);
        respond(ex, 200, payload.toString());
    }

    /** Sends body as a JSON response with the given status and closes the exchange. */
    public static void respond(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        // The length passed is the byte count, so multi-byte characters in the body are sized
        // correctly.
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }
}
