/*
 * Runs a small HTTP server from the JDK's com.sun.net.httpserver package. It answers /api/export
 * with JSON holding the plugin version, premium flag and active feature count. initialize binds
 * the configured port and starts the server, and disable stops it at once. Each request first
 * checks an optional bearer token, read fresh from the config.
 */
package me.jaltarel.serverSwitchPro.features.v21;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import me.jaltarel.serverSwitchPro.Main;
import me.jaltarel.serverSwitchPro.features.FeatureModule;

public class ExportApiModule implements FeatureModule {
    private final Main plugin;
    private HttpServer server;

    public ExportApiModule(Main plugin) { this.plugin = plugin; }

    @Override
    public void initialize() {
        int port = V21FeatureSupport.cfgInt(plugin, "export-api", "port", 8766);
        try {
            // A backlog of 0 lets the system pick the queue size; a port already in use lands in
            // the catch and leaves server null, so disable then does nothing.
            server = HttpServer.create(new InetSocketAddress(port), 0);
            server.createContext("/api/export", this::handleExport);
            // A null executor runs handleExport on the server's own dispatch thread, one exchange
            // at a time and apart from the game's main thread.
            server.setExecutor(null);
            server.start();
            plugin.getLogger().info("Export API running on port " + port);
        } catch (IOException e) {
            plugin.getLogger().warning("Export API failed: " + e.getMessage());
        }
    }

    @Override
    public void disable() {
        // stop(0) closes without waiting for exchanges still in progress.
        if (server != null) server.stop(0);
    }

    @Override
    public String getName() { return "Export API"; }

    private void handleExport(HttpExchange ex) throws IOException {
        String token = V21FeatureSupport.cfg(plugin, "export-api", "token", "");
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // An empty token turns the check off; otherwise the header must match exactly, so token
        // abc needs "Bearer abc".
        if (!token.isEmpty() && (auth == null || !auth.equals("Bearer " + token))) {
            WebDashboardModule.respond(ex, 401, "{\"error\":\"unauthorized\"}");
            return;
        }
        JsonObject payload = new JsonObject();
        payload.addProperty("version", plugin.getDescription().getVersion());
        payload.addProperty("premium", plugin.isPremium());
        payload.addProperty("activeFeatures", plugin.countActiveFeatures());
        byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        // Passing the exact byte length sends a fixed Content-Length instead of a chunked body.
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }
}
