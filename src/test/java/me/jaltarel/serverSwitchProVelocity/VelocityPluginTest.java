/*
 * Drives the Velocity plug-in through the console host with text lines and checks what it prints.
 * Each test calls run, which may first write a config.yml, then starts the host on a fresh folder,
 * loads the plug-in from classes, feeds the lines and returns the output so far. The proxy field
 * and the printed buffer outlive run, so a test can go on with handle or stop and read the buffer
 * again. The relative paths need target as the working directory. The webhook test adds a local
 * HTTP receiver that refuses the first post.
 */
package me.jaltarel.serverSwitchProVelocity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.host.VelocityProxy;

/** Jobs 21-22: the Velocity plug-in loaded by the Velocity console host from velocity-plugin.json in target/classes. */
class VelocityPluginTest {
    /**
     * A fresh folder for each test serves as the proxy's directory, so no config or state carries
     * over between tests.
     */
    @TempDir
    Path dir;
    /**
     * Collects everything the host prints across run and any later handle or stop calls; reading
     * it after stop also picks up the shutdown lines.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /**
     * Set by run, so a test can call handle or stop only after run.
     */
    private VelocityProxy proxy;

    /** Starts the proxy with this config.yml (null: none, so the bundled one is written), runs the lines, returns all printed. */
    private String run(String config, String... lines) throws Exception {
        // Writing the file before the host starts means the plug-in finds a config; with null the
        // folder is left empty, which the first test uses to check that the bundled file is
        // written.
        if (config != null) {
            Files.createDirectories(dir.resolve("plugins/serverswitchpro"));
            Files.writeString(dir.resolve("plugins/serverswitchpro/config.yml"), config);
        }
        // The autoflushing UTF-8 stream sends each printed line straight into the buffer; lobby
        // and survival, the two names the tests connect to, are passed to the host.
        proxy = new VelocityProxy(dir.toFile(), new PrintStream(printed, true, StandardCharsets.UTF_8), "lobby", "survival");
        // Relative to the working directory, which must be target for classes to hold the plug-in
        // and its velocity-plugin.json.
        proxy.load(new File("classes"));
        for (String line : lines) {
            proxy.handle(line);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }

    private static String bundled() throws Exception {
        // Same relative-path rule; the bundled config is read from the build output, so the tests
        // compare against exactly what the plug-in ships.
        return Files.readString(Path.of("classes/velocityconfig.yml"));
    }

    @Test
    void enablesWithBundledConfigAndDisablesFeaturesAtShutdown() throws Exception {
        String out = run(null, "connect Steve lobby");
        assertEquals(bundled(), Files.readString(dir.resolve("plugins/serverswitchpro/config.yml")));
        // Expects a single active feature with the bundled config, against 47 in the last test,
        // where the config names one feature.
        assertTrue(out.contains("✓ Feature loaded: rate-limiting") && out.contains("with 1 active features"), out);
        assertTrue(out.contains("Player Steve connecting to lobby"), out);
        // Stopping fires the shutdown; its lines land in the same buffer, hence the second read
        // below.
        proxy.stop();
        out = printed.toString(StandardCharsets.UTF_8);
        assertTrue(out.contains("Rate Limiter disabled") && out.contains("All features disabled."), out);
    }

    @Test
    void rateLimitingDeniesTooFastConnect() throws Exception {
        String out = run(null, "connect Steve lobby", "connect Steve survival");
        assertTrue(out.contains("Steve -> lobby: allowed"), out);
        // The message to Steve must come on the line just before the denied result, so it is sent
        // before the result is reported.
        assertTrue(out.contains("[to Steve] §cYou are switching servers too quickly! Please wait.\nSteve -> survival: denied"), out);
    }

    @Test
    void rateLimitIsPerPlayerAndClearedOnDisconnect() throws Exception {
        // Alex connecting right after Steve shows the limit is per player; Steve's second connect
        // passes only because the disconnect cleared his entry.
        String out = run(null, "connect Steve lobby", "connect Alex survival", "disconnect Steve", "connect Steve survival");
        assertTrue(out.contains("Alex -> survival: allowed") && out.contains("Steve -> survival: allowed"), out);
    }

    @Test
    void webhooksPostConnectAndDisconnectRetryingAFailedPost() throws Exception {
        // Filled on the receiver's thread; poll with a ten-second timeout waits for each post, so
        // posts that arrive later still count.
        BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
        AtomicInteger calls = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back when building the url.
        HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/hook", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // The first post is refused, so the module tries it again
            exchange.sendResponseHeaders(calls.incrementAndGet() == 1 ? 500 : 204, -1);
            exchange.close();
        });
        receiver.start();
        try {
            String url = "http://127.0.0.1:" + receiver.getAddress().getPort() + "/hook";
            // Rate limiting is turned off so the quick second connect below is not denied; both
            // replace calls must match the bundled text exactly, indentation included, or the
            // config stays unchanged and the posts never come.
            run(bundled().replace("rate-limiting:\n    enabled: true", "rate-limiting:\n    enabled: false")
                    .replace("webhooks:\n    enabled: false\n    url: \"\"", "webhooks:\n    enabled: true\n    url: \"" + url + "\""),
                    "connect Steve lobby");
            // Two bodies for the first connect: the refused post and its retry carry the same
            // text.
            for (int i = 0; i < 2; i++) {
                assertTrue(bodies.poll(10, TimeUnit.SECONDS).contains("**Steve** switched from **Lobby** to **lobby**"));
            }
            proxy.handle("connect Steve survival");
            assertTrue(bodies.poll(10, TimeUnit.SECONDS).contains("switched from **lobby** to **survival**"));
            proxy.handle("disconnect Steve");
            assertTrue(bodies.poll(10, TimeUnit.SECONDS).contains("**Steve** disconnected from **survival**"));
        } finally {
            receiver.stop(0);
        }
    }

    @Test
    void reconnectAfterKickWhoseReasonHoldsAKeyword() throws Exception {
        // The first reason holds RESTARTING with a colour code and capitals, and the assertion
        // expects a match for restart; the second reason has no keyword, so Steve is disconnected.
        String out = run(null, "connect Steve lobby", "kick Steve lobby §cServer RESTARTING in 5s", "kick Steve lobby You were banned");
        assertTrue(out.contains("Reconnecting player Steve to lobby (Kick reason match: restart)"), out);
        assertTrue(out.contains("Steve kicked from lobby: redirected to lobby"), out);
        // The trailing newline makes the reason the end of the printed line, with nothing after
        // it.
        assertTrue(out.contains("Steve kicked from lobby: disconnected (You were banned)\n"), out);
    }

    @Test
    void noRedirectWhenReconnectSystemOffAndMissingFeatureFlagsCountAsOn() throws Exception {
        // The config names only reconnect-system, switched off; every other feature has no flag
        // and still counts as on, which gives 47 active.
        String out = run("features:\n  reconnect-system:\n    enabled: false\n    reconnect-keywords: [restart]\n",
                "connect Steve lobby", "kick Steve lobby Server restarting");
        assertTrue(out.contains("Steve kicked from lobby: disconnected (Server restarting)"), out);
        assertTrue(out.contains("with 47 active features"), out);
    }
}
