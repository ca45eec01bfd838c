/*
 * Starts one server for the whole class with many features on. Tests call each module's public
 * methods directly, looked up by feature name, and check the results, the console output, rows in
 * h7m_ tables, the Redis server on port 6379 and what the local Receiver was sent. The server and
 * Receiver last across all tests, so each test uses its own player names, server names and
 * addresses to keep its state apart from the others'. Listeners, queued names and other in-memory
 * state stay until stop closes both. Writes done in the background are polled with await instead
 * of read once.
 */
package me.jaltarel.serverSwitchPro.features;

import static me.jaltarel.serverSwitchPro.TestServer.await;
import static me.jaltarel.serverSwitchPro.TestServer.module;
import static me.jaltarel.serverSwitchPro.TestServer.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import me.jaltarel.api.ServerSwitchProAPI;
import me.jaltarel.api.core.FeatureControlAPI;
import me.jaltarel.serverSwitchPro.TestServer;
import me.jaltarel.serverSwitchPro.features.EventSystemModule.EventListener;
import me.jaltarel.serverSwitchPro.features.EventSystemModule.ServerSwitchEvent;
import me.jaltarel.serverSwitchPro.features.SmartRoutingModule.RoutingStrategy;
import me.jaltarel.serverSwitchPro.features.v21.AbRoutingModule;
import me.jaltarel.serverSwitchPro.features.v21.AutoScalingModule;
import me.jaltarel.serverSwitchPro.features.v21.ClusterModeModule;
import me.jaltarel.serverSwitchPro.features.v21.DiscordIntegrationModule;
import me.jaltarel.serverSwitchPro.features.v21.EconomyHookModule;
import me.jaltarel.serverSwitchPro.features.v21.FallbackChainModule;
import me.jaltarel.serverSwitchPro.features.v21.GeographicRoutingModule;
import me.jaltarel.serverSwitchPro.features.v21.HealthCheckModule;
import me.jaltarel.serverSwitchPro.features.v21.IpReputationModule;
import me.jaltarel.serverSwitchPro.features.v21.PlayerAffinityModule;
import me.jaltarel.serverSwitchPro.features.v21.ReconnectMemoryModule;
import me.jaltarel.serverSwitchPro.features.v21.RedisPubSubModule;
import me.jaltarel.serverSwitchPro.features.v21.RedisTicketModule;
import me.jaltarel.serverSwitchPro.features.v21.SessionFingerprintModule;
import me.jaltarel.serverSwitchPro.features.v21.StaffAlertModule;
import me.jaltarel.serverSwitchPro.features.v21.SwitchLockModule;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job 12: the module calls another plug-in makes through FeatureControlAPI.getFeatureModule, on one server with
 * those features on. Logins come from 10.77.0.1/.2/.66, which skip the proxy check (proxy-check.bypass-ips).
 */
class ModuleCallsTest {
    /**
     * A single Receiver takes every webhook, scaling and Discord post; its URLs go into the config
     * before the server starts.
     */
    private static Receiver hooks;
    private static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        // Every feature table carries the h7m prefix from database.tablename, so dropping them
        // gives the queue, session and broadcast tables an empty start.
        TestServer.dropTables("h7m");
        hooks = new Receiver();
        // The settings that later tests rely on: two recent alerts kept, cluster id eu1, region
        // and fallback maps, an A/B split of 100 to 0, the Redis channel, the LiteBans database
        // name and the three receiver paths.
        List<Object> config = new ArrayList<>(List.of("database.tablename", "h7m",
                "proxy-check.bypass-ips", List.of("10.77.0.1", "10.77.0.2", "10.77.0.66"),
                "features.staff-alerts.max-recent-alerts", 2, "features.cluster-mode.cluster-id", "eu1",
                "features.geographic-routing.regions.eu", "lobby-eu", "features.fallback-chain.chains.survival", List.of("survival2", "lobby"),
                "features.ab-routing.variants.a.percent", 100, "features.ab-routing.variants.b.percent", 0,
                "features.ab-routing.experiments.hub.a", "hub-a", "features.ab-routing.experiments.hub.b", "hub-b",
                "features.redis-pubsub.channel", "h7:events", "features.litebans-integration.database", "litebans_h7",
                "features.webhooks.urls", List.of(hooks.url("/webhook")), "features.auto-scaling.webhook-url", hooks.url("/scale"),
                "features.discord-integration.webhook-url", hooks.url("/discord")));
        // Each listed feature is switched on by appending its enabled key and true as one more
        // override pair.
        for (String feature : List.of("priority-queue", "direct-join-bypass", "switch-lock", "ip-reputation", "session-fingerprint",
                "smart-routing", "geographic-routing", "fallback-chain", "ab-routing", "cluster-mode", "redis-tickets", "redis-pubsub",
                "auto-scaling", "discord-integration", "webhooks", "economy-hook", "event-system", "broadcasts", "capacity-management",
                "anomaly-detection", "audit-logs", "staff-alerts", "health-checks", "player-affinity", "reconnect-memory", "litebans-integration")) {
            config.addAll(List.of("features." + feature + ".enabled", true));
        }
        // start reads the list as alternating config paths and values.
        server = TestServer.start(config.toArray());
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
        hooks.close();
    }

    @Test
    void priorityQueueServesPremiumFirstThenInOrderAndKeepsItAcrossDisableAndEnable() throws Exception {
        FeatureControlAPI features = ServerSwitchProAPI.getInstance().getFeatureControl();
        PriorityQueueModule queue = (PriorityQueueModule) features.getFeatureModule("priority-queue");
        // QBen is the only premium entry; the positions expected below put it first and keep the
        // others in enqueue order.
        queue.enqueue("QAnn", false);
        queue.enqueue("QBen", true);
        queue.enqueue("QCid", false);
        queue.enqueue("QDan", false);
        assertEquals(List.of(2, 1, 3, 4), List.of(queue.getPosition("QAnn"), queue.getPosition("QBen"), queue.getPosition("QCid"), queue.getPosition("QDan")));
        // -1 stands for a name that is not queued.
        assertEquals(-1, queue.getPosition("QNobody"));
        assertEquals("QBen", queue.dequeue());
        // The three remaining names are stored in h7m_queue in the background; waiting for them
        // makes sure they are saved before disabling clears the in-memory queue.
        await(() -> "3".equals(sql("SELECT COUNT(*) FROM h7m_queue")));
        // Disabling empties the queue in memory; enabling again must load it back from the table
        // in the same order, QAnn first.
        features.disableFeature("priority-queue");
        assertEquals(0, queue.getQueueSize());
        features.enableFeature("priority-queue");
        assertEquals(List.of(1, 2, 3), List.of(queue.getPosition("QAnn"), queue.getPosition("QCid"), queue.getPosition("QDan")));
        assertEquals("QAnn", queue.dequeue());
    }

    @Test
    void directJoinBypassListIsHonouredByTheProxyCheck() throws Exception {
        DirectJoinBypassModule bypass = module("direct-join-bypass");
        // Removing the address first means the test starts the same whether or not it was already
        // listed.
        bypass.disallowDirectJoin("10.77.0.9");
        bypass.allowDirectJoin("10.77.0.9", "DBob", "h7", "test server");
        assertTrue(bypass.getAllBypassedIps().contains("10.77.0.9"));
        assertEquals("DBob", bypass.getBypassInfo("10.77.0.9").get("player_name"));
        assertTrue(server.run("login DBob 10.77.0.9").contains("[login] DBob allowed"));
        bypass.disallowDirectJoin("10.77.0.9");
        assertFalse(bypass.getAllBypassedIps().contains("10.77.0.9"));
        assertTrue(server.run("login DCal 10.77.0.9").contains("[login] DCal kicked (KICK_OTHER)"));
    }

    @Test
    void switchLockIpReputationAndSessionFingerprintRefuseLogins() throws Exception {
        SwitchLockModule lock = module("switch-lock");
        lock.lockPlayer("LSam", "test");
        // Looking up "lsam" finds LSam's lock, so names match without regard to case, and more
        // than 25 seconds of the lock must remain.
        assertTrue(lock.getRemainingSeconds("lsam") > 25);
        assertTrue(server.run("login LSam 10.77.0.1").contains("[login] LSam kicked (KICK_OTHER): §cPlease wait before switching again."));
        IpReputationModule reputation = module("ip-reputation");
        // Two incidents adding up to 90 must get the address blocked; the block is polled because
        // it need not show at once, while another address stays unblocked.
        reputation.recordIncident("10.77.0.66", 50);
        reputation.recordIncident("10.77.0.66", 40);
        await(() -> reputation.isBlocked("10.77.0.66"));
        assertFalse(reputation.isBlocked("10.77.0.1"));
        assertTrue(server.run("login RRay 10.77.0.66").contains("[login] RRay kicked (KICK_OTHER): §cYour connection has been flagged."));
        SessionFingerprintModule sessions = module("session-fingerprint");
        sessions.createFingerprint("FAnn", "10.77.0.1");
        await(() -> sql("SELECT ip FROM h7m_sessions WHERE player_name = 'FAnn'") != null);
        assertTrue(server.run("login FAnn 10.77.0.2").contains("[login] FAnn kicked (KICK_OTHER): §cSession verification failed."));
        assertTrue(server.run("login FAnn 10.77.0.1").contains("[login] FAnn allowed"));
        // Recent alerts are strings with the message after " | ", so the session mismatch is
        // matched by how the entry ends.
        assertTrue(((StaffAlertModule) module("staff-alerts")).getRecentAlerts().stream().anyMatch(a -> a.endsWith(" | Session mismatch: FAnn")));
    }

    @Test
    void routingAndClusterKeys() throws Exception {
        SmartRoutingModule smart = module("smart-routing");
        // Two candidates: load-based routing must pick "empty" and latency-based routing must pick
        // "fast".
        var metrics = List.of(smart.createMetrics("fast", 10, 70, 30), smart.createMetrics("empty", 80, 20, 5));
        assertEquals("empty", smart.getBestServer(metrics, RoutingStrategy.LOAD_BASED));
        assertEquals("fast", smart.getBestServer(metrics, RoutingStrategy.LATENCY_BASED));
        try (ServerSocket busy = new ServerSocket(0, 1); Socket a = new Socket("127.0.0.1", busy.getLocalPort());
             Socket b = new Socket("127.0.0.1", busy.getLocalPort())) { // its queue is full, so a further connect is never answered
            // The probe must give up and report 9999, and the preemptive 10-second limit turns a
            // hang into a failure instead of a stalled run.
            assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertEquals(9999, smart.measureLatency("127.0.0.1", busy.getLocalPort())));
        }
        GeographicRoutingModule geo = module("geographic-routing");
        // Region keys ignore case, so EU finds the eu entry; a country code with no mapping gives
        // null.
        assertEquals("lobby-eu", geo.routeByRegion("EU"));
        assertNull(geo.routeByCountryCode("us"));
        FallbackChainModule fallback = module("fallback-chain");
        // Chain lookup ignores case too. resolveTarget returns the first server in the chain the
        // predicate accepts: survival2 is refused and lobby accepted. When none is accepted, the
        // requested server itself is returned.
        assertEquals(List.of("survival2", "lobby"), fallback.getChain("Survival"));
        assertEquals("lobby", fallback.resolveTarget("survival", "lobby"::equals));
        assertEquals("survival", fallback.resolveTarget("survival", server -> false));
        AbRoutingModule ab = module("ab-routing");
        // Variant a has 100 percent, so hub always routes to hub-a; an experiment that is not
        // configured gives null.
        assertEquals("hub-a", ab.pickVariant("hub"));
        assertNull(ab.pickVariant("none"));
        ClusterModeModule cluster = module("cluster-mode");
        // The key joins the cluster id eu1 with the lower-cased player name.
        assertEquals("eu1:ticket:steve", cluster.ticketKey("Steve"));
    }

    /** One inline command to the real Redis; the reply's lines. */
    private static List<String> redis(String command, int lines) throws Exception {
        // A Redis inline command is plain text ended by CRLF. The reply is read line by line, so
        // callers say how many lines to expect: 2 for a bulk string ($length, then the value) and
        // 1 for an integer reply (:n).
        try (Socket socket = new Socket("127.0.0.1", 6379)) {
            socket.getOutputStream().write((command + "\r\n").getBytes(StandardCharsets.UTF_8));
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            List<String> reply = new ArrayList<>();
            while (reply.size() < lines) {
                reply.add(in.readLine());
            }
            return reply;
        }
    }

    @Test
    void redisTicketsAndThePublishOnJoin() throws Exception {
        RedisTicketModule tickets = module("redis-tickets");
        // Storing completes in the background, hence the wait; hasTicket matches name and server
        // without regard to case.
        tickets.storeTicket("TSteve", "lobby");
        await(() -> tickets.hasTicket("tsteve", "LOBBY"));
        // The key is ss:ticket: plus the lower-cased name, and $5 is the byte length of "lobby".
        assertEquals(List.of("$5", "lobby"), redis("GET ss:ticket:tsteve", 2));
        // A TTL reply looks like ":<seconds>"; substring(1) drops the colon, and more than 25
        // seconds must remain.
        assertTrue(Integer.parseInt(redis("TTL ss:ticket:tsteve", 1).get(0).substring(1)) > 25);
        assertFalse(tickets.hasTicket("TSteve", "survival"));
        tickets.storeTicket("TSven", "süd"); // lengths in UTF-8 bytes
        await(() -> tickets.hasTicket("TSven", "süd"));
        tickets.clearTicket("TSteve");
        await(() -> !tickets.hasTicket("TSteve", "lobby"));
        try (Socket socket = new Socket("127.0.0.1", 6379)) {
            // The read timeout makes a message that never arrives fail the test instead of
            // blocking it.
            socket.setSoTimeout(10_000);
            socket.getOutputStream().write("SUBSCRIBE h7:events\r\n".getBytes(StandardCharsets.UTF_8));
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            // The subscribe confirmation comes as six lines: *3, $9, subscribe, $9, h7:events and
            // :1.
            for (int i = 0; i < 6; i++) {
                in.readLine(); // the subscription's confirmation
            }
            // The join must publish join:<name>:<server>; $17 is its length in bytes (5 for
            // "join:", 6 for "PSteve", 1 for ":", 5 for "lobby").
            server.run("login PSteve 10.77.0.1", "join PSteve");
            List<String> message = List.of(in.readLine(), in.readLine(), in.readLine(), in.readLine(), in.readLine(), in.readLine(), in.readLine());
            assertEquals(List.of("*3", "$7", "message", "$9", "h7:events", "$17", "join:PSteve:lobby"), message);
            ((RedisPubSubModule) module("redis-pubsub")).publish("§ePSteve");
            // In UTF-8 the § sign takes two bytes, so "§ePSteve" is announced as $9 although it
            // has eight characters.
            for (String line : List.of("*3", "$7", "message", "$9", "h7:events", "$9", "§ePSteve")) {
                assertEquals(line, in.readLine());
            }
        }
    }

    @Test
    void autoScalingDiscordAndWebhooksPostToTheReceiver() throws Exception {
        AutoScalingModule scaling = module("auto-scaling");
        // A load of 0.5 must not post while 0.9 must; the last line of the test checks that h7calm
        // never reached the receiver.
        scaling.notifyHighLoad("h7calm", 0.5);
        scaling.notifyHighLoad("h7busy", 0.9);
        assertEquals("/scale {\"event\":\"high_load\",\"server\":\"h7busy\",\"load\":0.9}", hooks.await("h7busy"));
        ((DiscordIntegrationModule) module("discord-integration")).sendEvent("kick", "WSam", "spamming");
        assertEquals("/discord {\"content\":\"**[kick]** `WSam` → spamming\"}", hooks.await("`WSam`"));
        WebhookModule webhooks = module("webhooks");
        webhooks.notifyPlayerSwitch("WSam", "lobby", "survival");
        webhooks.notifyAnomalyDetected("WSam", 70);
        assertTrue(hooks.await("player_switch").startsWith("/webhook {\"event\":\"player_switch\",\"player\":\"WSam\",\"from_server\":\"lobby\",\"to_server\":\"survival\""));
        assertTrue(hooks.await("anomaly_detected").contains("\"player\":\"WSam\",\"anomaly_score\":70"));
        // A URL that accepts but never replies is added ahead of a working one; the working one
        // must still get its post, so one stalled webhook does not hold back the rest.
        try (ServerSocket silent = new ServerSocket(0)) { // takes connections, never answers
            webhooks.addWebhookUrl("http://127.0.0.1:" + silent.getLocalPort() + "/silent");
            webhooks.addWebhookUrl(hooks.url("/after"));
            webhooks.notifyAnomalyDetected("WSlow", 1);
            assertTrue(hooks.await("/after").contains("\"player\":\"WSlow\""));
        }
        assertTrue(hooks.received.stream().noneMatch(r -> r.contains("h7calm")));
    }

    @Test
    void economyChargeIsFreeWithoutVaultThenChargedOrRefused() throws Exception {
        // EPay must be online for Bukkit.getPlayer to find it. With no economy present, a charge
        // returns true and nothing is paid, as the last assertion confirms.
        server.run("login EPay 10.77.0.1");
        EconomyHookModule economy = module("economy-hook");
        assertTrue(economy.charge(Bukkit.getPlayer("EPay"), 5));
        // The vault line sets up an economy with a balance of 10; the module picks it up only
        // after being disabled and enabled again.
        server.run("vault 10");
        FeatureControlAPI features = ServerSwitchProAPI.getInstance().getFeatureControl();
        features.disableFeature("economy-hook");
        features.enableFeature("economy-hook");
        // 10 - 4 leaves 6, too little for 20, which is refused with the balance unchanged; a
        // charge of 0 succeeds without being logged as a payment.
        assertTrue(economy.charge(Bukkit.getPlayer("EPay"), 4));
        assertFalse(economy.charge(Bukkit.getPlayer("EPay"), 20));
        assertTrue(economy.charge(Bukkit.getPlayer("EPay"), 0));
        String out = server.output();
        assertTrue(out.contains("[vault] EPay paid 4.0, balance 6.0") && out.contains("[vault] EPay could not pay 20.0, balance 6.0"), out);
        assertFalse(out.contains("EPay paid 5.0") || out.contains("EPay paid 0.0"), out);
    }

    @Test
    void eventSystemListenersGetEventsDespiteAFailingOne() {
        EventSystemModule events = module("event-system");
        List<String> got = new ArrayList<>();
        // The failing listener is registered first; the second must still receive the event, and
        // the error is logged instead of stopping delivery.
        EventListener failing = data -> {
            throw new IllegalStateException("listener broke");
        };
        EventListener listener = data -> got.add(data.eventType + " " + data.playerName + " " + data.fromServer + ">" + data.toServer);
        events.registerListener(ServerSwitchEvent.AFTER_SWITCH, failing);
        events.registerListener(ServerSwitchEvent.AFTER_SWITCH, listener);
        events.fireServerSwitchEvent(ServerSwitchEvent.AFTER_SWITCH, "VSam", "lobby", "survival");
        // SWITCH_DENIED has no listener here, and the last AFTER_SWITCH fire comes after listener
        // is removed, so got holds only the first event. The failing listener stays registered,
        // which leaves a count of 1.
        events.fireEvent(ServerSwitchEvent.SWITCH_DENIED, "VSam", "full");
        events.unregisterListener(ServerSwitchEvent.AFTER_SWITCH, listener);
        events.fireEvent(ServerSwitchEvent.AFTER_SWITCH, "VSam", "again");
        assertEquals(List.of("AFTER_SWITCH VSam lobby>survival"), got);
        assertEquals(1, events.getListenerCount(ServerSwitchEvent.AFTER_SWITCH));
        assertTrue(server.output().contains("Error in event listener: listener broke"));
    }

    private static int count(String text) {
        // Splitting with limit -1 keeps trailing empty pieces, so a match at the very end of the
        // output is counted too; the number of pieces minus one is the number of matches.
        return server.output().split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    @Test
    void broadcastsAreCreatedTimedAndRemoved() throws Exception {
        server.run("login BSteve 10.77.0.1");
        BroadcastModule broadcasts = module("broadcasts");
        broadcasts.createBroadcast("h7news", "News for all");
        // Creating the broadcast sends it once at once to the online BSteve, and it is also stored
        // in h7m_broadcasts.
        await(() -> count("[to BSteve] News for all") == 1);
        await(() -> sql("SELECT message FROM h7m_broadcasts WHERE id = 'h7news'") != null);
        LocalTime now = LocalTime.now();
        // A window that begins two hours from now must stop any sending, even with the interval
        // set to 0; after 3.5 seconds the count is still 1.
        broadcasts.setBroadcastTime("h7news", now.plusHours(2), now.plusHours(3));
        broadcasts.setBroadcastInterval("h7news", 0);
        Thread.sleep(3500);
        assertEquals(1, count("[to BSteve] News for all"));
        // A whole-day window lets it send again.
        broadcasts.setBroadcastTime("h7news", LocalTime.MIN, LocalTime.MAX);
        await(() -> count("[to BSteve] News for all") == 2);
        FeatureControlAPI features = ServerSwitchProAPI.getInstance().getFeatureControl();
        // Three disable/enable cycles in a row; if each enable left its own timer running, more
        // than two sends would follow within 3.5 seconds.
        for (int i = 0; i < 3; i++) {
            features.disableFeature("broadcasts");
            features.enableFeature("broadcasts");
        }
        Thread.sleep(1000); // each enable sends once at once; count from after those
        int sent = count("[to BSteve] News for all");
        Thread.sleep(3500);
        assertTrue(count("[to BSteve] News for all") - sent <= 2, "one timer, not one per enable");
        // Removal ignores the id's case, and the row in h7m_broadcasts goes away in the
        // background.
        assertTrue(broadcasts.removeBroadcast("H7NEWS"));
        assertNull(broadcasts.getBroadcast("h7news"));
        await(() -> sql("SELECT message FROM h7m_broadcasts WHERE id = 'h7news'") == null);
    }

    @Test
    void capacityRegistrationAndLeastLoadedServer() {
        CapacityManagementModule capacity = module("capacity-management");
        // Each server holds 2. With one player on h7a, h7b is the least loaded, and a second
        // player fills h7a. A server never registered reports room and has no capacity record.
        capacity.registerServer("h7a", 2);
        capacity.registerServer("h7b", 2);
        capacity.addPlayer("h7a");
        assertEquals("h7b", capacity.getLeastLoadedServer(List.of("h7a", "h7b")));
        assertTrue(capacity.hasCapacity("h7a"));
        capacity.addPlayer("h7a");
        assertFalse(capacity.hasCapacity("h7a"));
        assertTrue(capacity.hasCapacity("h7unknown"));
        assertNull(capacity.getServerCapacity("h7unknown"));
    }

    @Test
    void anomalyChecksAndAuditEntries() throws Exception {
        AnomalyDetectionModule anomalies = module("anomaly-detection");
        assertFalse(anomalies.isAnomalous("AnoSam"));
        for (int i = 0; i < 11; i++) {
            // Eleven failed attempts are expected to give a score of exactly 27.
            anomalies.recordFailedAttempt("AnoTom");
        }
        assertEquals(27, anomalies.getAnomalyScore("AnoTom"));
        await(() -> !anomalies.getPlayerAnomalies("AnoTom").isEmpty());
        AuditLogModule audit = module("audit-logs");
        // AudSam gets two entries: an admin action and an anomaly entry whose admin is SYSTEM.
        // They are sorted before comparing, so the order of the returned rows does not matter.
        audit.logAdminAction("h7admin", "KICK", "AudSam", "kicked for testing");
        audit.logAnomalyDetection("AudSam", 42);
        await(() -> audit.getPlayerLogs("AudSam", 10).size() == 2);
        List<String> entries = audit.getPlayerLogs("AudSam", 10).stream().map(r -> r.get("action_type") + " " + r.get("admin") + " " + r.get("details")).sorted().toList();
        assertEquals(List.of("ADMIN_ACTION h7admin kicked for testing", "ANOMALY_DETECTED SYSTEM Score: 42"), entries);
    }

    @Test
    void staffAlertHistoryHealthAffinityAndReconnectLookups() throws Exception {
        // HStaff is online with notify, so alerts reach it in chat.
        server.run("grant HStaff serverswitch.notify", "login HStaff 10.77.0.1", "join HStaff");
        StaffAlertModule alerts = module("staff-alerts");
        alerts.alert("first");
        alerts.alert("second");
        alerts.alert("third");
        // With max-recent-alerts at 2, only third and second remain after three alerts, newest
        // first; each entry's text is the part after " | ".
        assertEquals(List.of("third", "second"), alerts.getRecentAlerts().stream().map(a -> a.substring(a.indexOf(" | ") + 3)).toList());
        assertTrue(server.output().contains("[to HStaff] §8[§bServerSwitch§8] §ethird"));
        HealthCheckModule health = module("health-checks");
        // lobby is this server's own name and has a heartbeat. The lookup ignores case, and a
        // server never heard from still counts as healthy.
        assertTrue(health.getHeartbeats().containsKey("lobby") && health.isHealthy("Lobby") && health.isHealthy("h7never"));
        PlayerAffinityModule affinity = module("player-affinity");
        ReconnectMemoryModule reconnect = module("reconnect-memory");
        // Preferred and last server come from HStaff's join and are recorded in the background, so
        // both are polled; names never seen give null.
        await(() -> "lobby".equals(affinity.getPreferredServer("HStaff")) && "lobby".equals(reconnect.getLastServer("HStaff")));
        assertNull(affinity.getPreferredServer("h7never"));
        assertNull(reconnect.getLastServer("h7never"));
    }

    @Test
    void liteBansBanAndReasonFromTheLiteBansDatabase() throws Exception {
        sql("CREATE DATABASE IF NOT EXISTS litebans_h7");
        sql("CREATE TABLE IF NOT EXISTS litebans_h7.player_history (name VARCHAR(16), uuid VARCHAR(36))");
        sql("CREATE TABLE IF NOT EXISTS litebans_h7.bans (uuid VARCHAR(36), reason VARCHAR(255), until_timestamp BIGINT, active BOOLEAN)");
        sql("DELETE FROM litebans_h7.player_history");
        sql("DELETE FROM litebans_h7.bans");
        sql("INSERT INTO litebans_h7.player_history VALUES ('LBan', 'uuid-ban'), ('LOld', 'uuid-old'), ('LFree', 'uuid-free')");
        // LBan has an active ban with no end, LOld an active one that ended 60 seconds ago, LFree
        // none, and LNobody no history row; only LBan counts as banned.
        sql("INSERT INTO litebans_h7.bans VALUES ('uuid-ban', 'Griefing', NULL, 1), ('uuid-old', 'Spam', UNIX_TIMESTAMP() - 60, 1)");
        LiteBansIntegrationModule liteBans = module("litebans-integration");
        assertTrue(liteBans.isPlayerBanned("LBan"));
        assertEquals("Griefing", liteBans.getBanReason("LBan"));
        assertFalse(liteBans.isPlayerBanned("LOld") || liteBans.isPlayerBanned("LFree") || liteBans.isPlayerBanned("LNobody"));
        assertNull(liteBans.getBanReason("LFree"));
        // The login gate uses the same lookup and kicks with the ban reason.
        assertTrue(server.run("login LBan 10.77.0.1").contains("[login] LBan kicked (KICK_BANNED): Griefing"));
    }
}
