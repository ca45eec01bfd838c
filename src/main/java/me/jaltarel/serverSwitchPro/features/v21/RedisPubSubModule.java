package me.jaltarel.serverSwitchPro.features.v21;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import me.jaltarel.serverSwitchPro.Main;
import me.jaltarel.serverSwitchPro.features.FeatureModule;

public class RedisPubSubModule implements FeatureModule {
    private final Main plugin;
    private String host;
    private int port;
    private String channel;

    public RedisPubSubModule(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public void initialize() {
        this.host = V21FeatureSupport.cfg(plugin, "redis-pubsub", "host", "localhost");
        this.port = V21FeatureSupport.cfgInt(plugin, "redis-pubsub", "port", 6379);
        this.channel = V21FeatureSupport.cfg(plugin, "redis-pubsub", "channel", "serverswitch:events");
        plugin.getLogger().info("Redis Pub/Sub initialized (" + host + ":" + port + ")");
    }

    @Override
    public void disable() { }

    @Override
    public String getName() { return "Redis Pub/Sub"; }

    /**
     * Opens a new connection for every message and sends one PUBLISH as RESP bulk strings, each
     * prefixed by its length in UTF-8 bytes; for example, the default channel "serverswitch:events"
     * is sent as $19. Any connection or write error is logged at fine level and the message is dropped.
     */
    public void publish(final String message) {
        V21FeatureSupport.runAsync(plugin, () -> {
            try (Socket socket = new Socket(host, port);
                 OutputStream out = socket.getOutputStream()) {
                final String cmd = "*3\r\n$7\r\nPUBLISH\r\n$" + channel.getBytes(StandardCharsets.UTF_8).length
                        + "\r\n" + channel + "\r\n$" + message.getBytes(StandardCharsets.UTF_8).length
                        + "\r\n" + message + "\r\n";
                out.write(cmd.getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (Exception e) {
                plugin.getLogger().fine("Redis publish skipped: " + e.getMessage());
            }
        });
    }
}
