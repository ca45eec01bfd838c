package me.jaltarel.serverSwitchPro.features.v21;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import me.jaltarel.serverSwitchPro.Main;
import me.jaltarel.serverSwitchPro.features.FeatureModule;

public class RedisTicketModule implements FeatureModule {
    private final Main plugin;
    private String host;
    private int port;
    private int ttlSeconds;

    public RedisTicketModule(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public void initialize() {
        this.host = V21FeatureSupport.cfg(plugin, "redis-tickets", "host", "localhost");
        this.port = V21FeatureSupport.cfgInt(plugin, "redis-tickets", "port", 6379);
        this.ttlSeconds = V21FeatureSupport.cfgInt(plugin, "redis-tickets", "ttl-seconds", 30);
        plugin.getLogger().info("Redis Tickets initialized");
    }

    @Override
    public void disable() { }

    @Override
    public String getName() { return "Redis Tickets"; }

    /**
     * The key uses the lower-cased player name, so tickets match regardless of name case. Redis
     * expires the value after ttlSeconds (30 by default).
     */
    public void storeTicket(final String player, final String server) {
        V21FeatureSupport.runAsync(plugin, () -> redisSet("ss:ticket:" + player.toLowerCase(), server, ttlSeconds));
    }

    /**
     * Blocking Redis round trip on the calling thread. Server names compare ignoring case, and a
     * missing or expired key or any Redis error yields null, which gives false.
     */
    public boolean hasTicket(final String player, final String server) {
        final String value = redisGet("ss:ticket:" + player.toLowerCase());
        return server.equalsIgnoreCase(value);
    }

    public void clearTicket(final String player) {
        V21FeatureSupport.runAsync(plugin, () -> redisDel("ss:ticket:" + player.toLowerCase()));
    }

    /**
     * Lengths are counted in UTF-8 bytes. The TTL's length prefix is its digit count; for
     * example, a TTL of 30 is sent as $2 followed by 30.
     */
    private void redisSet(final String key, final String value, final int ttl) {
        // Uses one short-lived connection per command and never reads the reply.
        try (Socket socket = new Socket(host, port)) {
            final OutputStream out = socket.getOutputStream();
            final String cmd = "*5\r\n$3\r\nSET\r\n$" + key.getBytes(StandardCharsets.UTF_8).length + "\r\n" + key
                    + "\r\n$" + value.getBytes(StandardCharsets.UTF_8).length + "\r\n" + value
                    + "\r\n$2\r\nEX\r\n$" + String.valueOf(ttl).length() + "\r\n" + ttl + "\r\n";
            out.write(cmd.getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (Exception e) {
            plugin.getLogger().fine("Redis ticket set failed: " + e.getMessage());
        }
    }

    /**
     * Reads a RESP bulk reply. A "$-1" header or a closed stream means there is no key; otherwise
     * the header gives the value length in UTF-8 bytes, for example "$5" before a five-byte value,
     * and the value, a server name, is the line after it.
     */
    private String redisGet(final String key) {
        try (Socket socket = new Socket(host, port)) {
            final OutputStream out = socket.getOutputStream();
            final String cmd = "*2\r\n$3\r\nGET\r\n$" + key.getBytes(StandardCharsets.UTF_8).length + "\r\n" + key + "\r\n";
            out.write(cmd.getBytes(StandardCharsets.UTF_8));
            out.flush();

            // Parse RESP bulk string response: $<len>\r\n<data>\r\n
            final BufferedReader in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            final String lenLine = in.readLine(); // $<len> or $-1
            if (lenLine == null || lenLine.equals("$-1")) return null;
            return in.readLine();
        } catch (Exception e) {
            // Any connection or parse failure is reported the same way as a missing key.
            return null;
        }
    }

    /**
     * Errors are ignored; a ticket that was not removed still expires when its TTL runs out.
     */
    private void redisDel(final String key) {
        try (Socket socket = new Socket(host, port)) {
            final OutputStream out = socket.getOutputStream();
            final String cmd = "*2\r\n$3\r\nDEL\r\n$" + key.getBytes(StandardCharsets.UTF_8).length + "\r\n" + key + "\r\n";
            out.write(cmd.getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (Exception ignored) {
        }
    }
}
