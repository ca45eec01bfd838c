/*
 * Starts a local HTTP hook receiver, then starts a BungeeHost whose config enables maintenance,
 * fallback chains, Redis pub/sub and webhooks, with a 6-second retention aimed at that receiver.
 * Each test types console lines into the shared host and checks what the host prints, the rows in
 * server_switches and the posted hook bodies. Two tests start hosts of their own, one on an empty
 * folder and one for the daily limit. Players use distinct names so the tests do not disturb each
 * other's rows, and those rows are deleted at the end.
 */
package me.jaltarel.serverSwitchProBungee;

import static java.nio.charset.StandardCharsets.UTF_8;
import static me.jaltarel.serverSwitchPro.TestServer.await;
import static me.jaltarel.serverSwitchPro.TestServer.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The BungeeCord plug-in's jobs (17-20), through BungeeCord's own PluginManager in the console host, on MariaDB. */
class BungeeProxyTest {
    /**
     * Bodies arrive on the receiver's handler threads while tests stream the list.
     */
    static final List<String> posts = new CopyOnWriteArrayList<>();
    static HttpServer receiver;
    static BungeeHost host;

    @BeforeAll
    static void start() throws Exception {
        receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /hook is served, and it answers 204 with length -1, meaning no response body.
        receiver.createContext("/hook", ex -> {
            posts.add(new String(ex.getRequestBody().readAllBytes(), UTF_8));
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        receiver.start();
        // lobby falls back to lobby2, while lobby2's only fallback is nowhere, which is not one of
        // the host's servers. Only survival is under maintenance.
        host = new BungeeHost(BungeeHost.configured("settings.deleteentrytime", 6,
                "features.maintenance-mode.enabled", true, "features.maintenance-mode.servers", List.of("survival"),
                "features.fallback-chain.enabled", true, "features.fallback-chain.chains", Map.of("lobby", List.of("lobby2"), "lobby2", List.of("nowhere")),
                "features.redis-pubsub.enabled", true,
                "features.webhooks.enabled", true, "features.webhooks.url", "http://127.0.0.1:" + receiver.getAddress().getPort() + "/hook"));
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
        receiver.stop(0);
        // server_switches has no test prefix, so the rows of every player named in these tests are
        // removed.
        sql("DELETE FROM server_switches WHERE player_name IN ('Rec', 'Maint', 'Other', 'Fall', 'Stay', 'Fast', 'Hook')");
    }

    /** The player's recorded targets, comma-separated, or null without a record. */
    static String targets(String player) throws Exception {
        // GROUP_CONCAT yields NULL when no row matches, which is what makes null mean "no record".
        return sql("SELECT GROUP_CONCAT(target_server) FROM server_switches WHERE player_name = ?", player);
    }

    @Test
    void enable() throws Exception {
        String out = host.output();
        for (String line : List.of("Loaded plugin ServerSwitchPro version", "Running in Free mode", "Pro version: No",
                "✓ Feature loaded: rate-limiting", "✓ Feature loaded: webhooks", "Table checked/created successfully: server_switches",
                "Connected to the database.")) {
            assertTrue(out.contains(line), line);
        }
        // Searching from offset 0 finds the update-check warning wherever it appeared in the
        // output.
        host.await(0, "[WARNING] [ServerSwitchPro] Error checking for updates");
        // The five features this config turns on; /serverswitch is registered
        assertTrue(host.send("/serverswitch status", "Features Active").contains("Connected to DB: true\n- Features Active: 5"));

        // A host started on an empty folder should write out the bundled config unchanged.
        File empty = Files.createTempDirectory("bungee").toFile();
        // The constructor returns only after the plug-in is enabled, so the file already exists
        // when it is compared.
        try (BungeeHost first = new BungeeHost(empty)) {
            assertEquals(Files.readString(new File(BungeeHost.CLASSES, "bungeeconfig.yml").toPath()),
                    Files.readString(Path.of(empty.getPath(), "plugins/ServerSwitchPro/bungeeconfig.yml")));
        }
    }

    @Test
    void switchRecordedThenDeletedByTheTimerAfterTheRetentionTime() throws Exception {
        // A row one minute old is past the 6-second retention, so its removal shows the timer is
        // running before the live switch is made.
        sql("INSERT INTO server_switches VALUES ('Rec', 'lobby', NOW() - INTERVAL 1 MINUTE)");
        await(() -> targets("Rec") == null); // the timer runs
        host.send("connect Rec hub", "Rec is now on hub");
        // Still there at 5 s old, within the configured 6 s
        await(() -> "hub".equals(sql("SELECT GROUP_CONCAT(target_server) FROM server_switches WHERE player_name = 'Rec' AND timestamp <= NOW() - INTERVAL 5 SECOND")));
        // Once the row is older than the 6 seconds it is deleted.
        await(() -> targets("Rec") == null);
    }

    @Test
    void maintenanceCancelsWithItsMessageUntilReloadChangesIt() throws Exception {
        String out = host.send("connect Maint survival", "Connect of Maint");
        assertTrue(out.contains("[to Maint] Server under maintenance.") && out.contains("Connect of Maint to survival (JOIN_PROXY) cancelled"), out);
        host.send("connect Other hub", "Other is now on hub");
        // Waiting for Other's row first shows that recording works, so the missing Maint row means
        // the cancelled switch was not stored.
        await(() -> targets("Other") != null);
        assertNull(targets("Maint"));

        Path config = Path.of(host.dir.getPath(), "plugins/ServerSwitchPro/bungeeconfig.yml");
        // The config is edited on disk in the host's folder, and the reload must pick up the new
        // message.
        Files.writeString(config, Files.readString(config).replace("Server under maintenance.", "Back soon."));
        host.send("/serverswitch reload", "[to CONSOLE] [ServerSwitch] Config reloaded!");
        assertTrue(host.send("connect Maint survival", "cancelled").contains("[to Maint] Back soon."));
    }

    @Test
    void fallbackRetargetsToAKnownServerOnlyAndRedisLineNamesTheTarget() throws Exception {
        // The Redis line and the recorded row both carry lobby2, the target after the retarget,
        // not the lobby that was asked for.
        String out = host.send("connect Fall lobby", "Fall is now on");
        assertTrue(out.contains("[Redis] switch:Fall:lobby2") && out.contains("retargeted to lobby2") && out.contains("Fall is now on lobby2"), out);
        await(() -> "lobby2".equals(targets("Fall")));
        // The chain for lobby2 names only the unknown server nowhere, so this connect is not
        // retargeted.
        out = host.send("connect Stay lobby2", "Stay is now on");
        assertTrue(out.contains("Stay is now on lobby2") && !out.contains("retargeted"), out);
    }

    @Test
    void rateLimitingRefusesATooFastSwitch() {
        host.send("connect Fast hub", "Fast is now on hub");
        host.send("connect Fast lobby2", "Fast is now on lobby2");
        // The third switch in quick succession, hub then lobby2 then hub, is the one refused.
        String out = host.send("connect Fast hub", "Connect of Fast to hub (COMMAND) cancelled");
        assertTrue(out.contains("[to Fast] You are switching servers too quickly! Please wait a moment."), out);
    }

    @Test
    void webhooksPostSwitchAndDisconnect() throws Exception {
        host.send("connect Hook hub", "Hook is now on hub");
        // A player's first switch names Initial-Join as its source.
        await(() -> posts.stream().anyMatch(p -> p.contains("**Hook** switched from **Initial-Join** to **hub**")));
        host.send("disconnect Hook", "Hook left the proxy");
        await(() -> posts.stream().anyMatch(p -> p.contains("**Hook** disconnected from **hub**")));
    }

    @Test
    void statsAndUnknownSubcommand() {
        assertTrue(host.send("/serverswitch stats", "Statistics Module").contains("[to CONSOLE] Statistics Module: Disabled"));
        host.send("/serverswitch nonsense", "[to CONSOLE] Unknown command!");
    }

    @Test
    void freeDailyLimitRefusesTheSwitchAfter50000UnlessBypassed() throws Exception {
        // A separate host, so its daily count starts from its own switches only.
        try (BungeeHost h = new BungeeHost(BungeeHost.configured("settings.auto-update", false))) {
            // All 50000 connects and the extra one go out in a single println, separated by
            // newlines.
            String out = h.send(IntStream.range(0, 50000).mapToObj(i -> "connect Lim" + i + " hub\n").collect(Collectors.joining())
                    + "connect Over hub", "Over left the proxy");
            // Splitting with limit -1 gives one more part than there are matches, so this counts
            // exactly 50000 successes before Over is refused.
            assertEquals(50000, out.split(" is now on hub", -1).length - 1);
            assertTrue(out.contains("[Over disconnected] [ServerSwitch] Free version daily limit reached."), out);
            // Once granted the bypass permission, Boss connects even though the limit has been
            // reached.
            h.send("grant Boss serverswitch.bypasslimit", "Boss has");
            h.send("connect Boss hub", "Boss is now on hub");
        } finally {
            // Runs even when an assertion fails; Over's refused switch was not recorded, so it is
            // not deleted.
            sql("DELETE FROM server_switches WHERE player_name LIKE 'Lim%' OR player_name = 'Boss'");
        }
    }
}
