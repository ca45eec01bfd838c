/*
 * Enables fourteen features with join or quit hooks, then has one player log in and join lobby. It
 * checks the messages, sound and title sent to the player, the capacity count, a Redis publish, a
 * webhook POST to a local HttpServer, and a row in each feature's table. The Redis subscription is
 * opened and confirmed before the server starts so the join publish cannot be missed. The quit at
 * the end checks the churn notice to staff and the capacity falling back to zero. The HTTP
 * receiver is stopped in finally even when an assertion fails.
 */
package me.jaltarel.serverSwitchPro;

import static me.jaltarel.serverSwitchPro.TestServer.assertPrinted;
import static me.jaltarel.serverSwitchPro.TestServer.await;
import static me.jaltarel.serverSwitchPro.TestServer.sql;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import me.jaltarel.serverSwitchPro.features.PriorityQueueModule;
import me.jaltarel.serverSwitchPro.features.v21.HealthCheckModule;

import org.junit.jupiter.api.Test;

/** Job 6: what a join and a quit set off, each hook's feature on, with Redis and a Discord receiver on 127.0.0.1. */
class JoinQuitHooksTest {

    @Test
    void joinAndQuitRunTheHookOfEachFeature() throws Exception {
        // Drops the h6 tables so each count below starts from zero.
        TestServer.dropTables("h6");
        // Copy-on-write because the handler adds from the HttpServer's thread while await reads on
        // the test thread.
        List<String> posts = new CopyOnWriteArrayList<>();
        // Port 0 takes any free port, and the chosen one is read back into the webhook URL.
        HttpServer discord = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        discord.createContext("/", exchange -> {
            posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // 204 with length -1 sends no response body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        discord.start();
        try (Socket redis = new Socket("127.0.0.1", 6379)) {
            // Ten-second timeout so readUntil fails instead of blocking forever when no message
            // comes.
            redis.setSoTimeout(10_000);
            // Inline Redis command, sent before the server starts so the join publish reaches this
            // socket.
            redis.getOutputStream().write("SUBSCRIBE h6events\r\n".getBytes(StandardCharsets.UTF_8));
            // Waits for the subscribe reply so the subscription is active before anything is
            // published.
            readUntil(redis, "subscribe");
            // Each name becomes a features.name.enabled, true pair.
            Object[] on = Stream.of("priority-queue", "capacity-management", "statistics", "broadcasts", "switch-effects", "player-affinity",
                    "reconnect-memory", "heatmap", "popularity-ranking", "churn-detection", "queue-display", "health-checks", "redis-pubsub",
                    "discord-integration").flatMap(name -> Stream.of("features." + name + ".enabled", true)).toArray();
            // Proxy check off so logins need no switch row, and lobby is capped at 10 for the
            // capacity lines.
            try (TestServer server = TestServer.start(Stream.concat(Stream.of(on), Stream.of("proxy-check.enabled", false, "database.tablename", "h6",
                    "server-groups.lobby.max-players", 10, "features.redis-pubsub.host", "127.0.0.1", "features.redis-pubsub.channel", "h6events",
                    "features.discord-integration.webhook-url", "http://127.0.0.1:" + discord.getAddress().getPort() + "/hook")).toArray())) {
                // HkP is queued through the module first, and the join is later expected to remove
                // that row.
                TestServer.<PriorityQueueModule>module("priority-queue").enqueue("HkP", false);
                // Confirms the row exists, so the later count of 0 shows the join removed it.
                await(() -> "1".equals(sql("SELECT COUNT(*) FROM h6_queue WHERE player_name = 'HkP'")));
                // HkStaff holds serverswitch.notify for the churn notice later. Capacity counts
                // HkP as 1 of 10.
                assertPrinted(server.run("grant HkStaff serverswitch.notify", "login HkStaff 10.8.0.1", "login HkP 10.8.0.2", "join HkP", "/ssp capacity lobby"),
                        "[to HkP] §aWelcome §eHkP§a!", "[sound to HkP] ENTITY_ENDERMAN_TELEPORT", "[title to HkP] §bServer Switch / §7Welcome!",
                        "  §7Players: §b1§7 / §b10");
                // The join is published as event, player and server joined by colons.
                readUntil(redis, "join:HkP:lobby");
                await(() -> posts.stream().anyMatch(post -> post.contains("[player-join]** `HkP`")));
                await(() -> "0".equals(sql("SELECT COUNT(*) FROM h6_queue WHERE player_name = 'HkP'")));
                // One switch plus one unique player today gives 2.
                await(() -> "2".equals(sql("SELECT total_switches + unique_players FROM h6_stats WHERE server_name = 'lobby' AND date = CURRENT_DATE")));
                await(() -> "1".equals(sql("SELECT COUNT(*) FROM h6_affinity WHERE player_name = 'HkP' AND preferred_server = 'lobby'")));
                await(() -> "1".equals(sql("SELECT COUNT(*) FROM h6_reconnect WHERE player_name = 'HkP' AND last_server = 'lobby'")));
                await(() -> "1".equals(sql("SELECT SUM(switch_count) FROM h6_heatmap")));
                await(() -> "1".equals(sql("SELECT switch_count FROM h6_popularity WHERE server_name = 'lobby'")));
                await(() -> "1".equals(sql("SELECT COUNT(*) FROM h6_churn WHERE player_name = 'HkP'")));
                // Heartbeats are read from the module, not from a table.
                assertTrue(TestServer.<HealthCheckModule>module("health-checks").getHeartbeats().containsKey("lobby"));
                // Quitting right after the switch sends the churn notice to HkStaff, and capacity
                // returns to 0 of 10.
                assertPrinted(server.run("quit HkP", "/ssp capacity lobby"), "[to HkStaff] §8[§bServerSwitch§8] Churn detected: HkP left shortly after switch",
                        "  §7Players: §b0§7 / §b10");
            }
        } finally {
            discord.stop(0);
        }
    }

    /**
     * Reads until the text is somewhere in everything received so far, the stream ends, or the
     * timeout throws.
     */
    private static void readUntil(Socket socket, String text) throws IOException {
        StringBuilder got = new StringBuilder();
        byte[] buffer = new byte[1024];
        // Matches on the accumulated text because one reply can arrive split across reads. A read
        // of -1 at end of stream ends the loop.
        for (int n; !got.toString().contains(text) && (n = socket.getInputStream().read(buffer)) > 0; ) {
            got.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
        }
        // If the stream ended first, this fails and shows everything received.
        assertTrue(got.toString().contains(text), got.toString());
    }
}
