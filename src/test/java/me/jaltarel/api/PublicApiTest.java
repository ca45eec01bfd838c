/*
 * Exercises the feature-control, server-switch and statistics APIs, the helper and integration
 * facades, and the example plugin's /ssexample command against one running test server. start
 * drops the apitest_ tables, passes a flat list of config keys and values to TestServer.start,
 * loads the example plugin and keeps the API instance; join is the shared way to put players
 * online and wait for their rows. Each ordered test reads or extends what earlier ones left, such
 * as joined players, capacity counts, queue entries, anomaly scores and switch totals, so running
 * one alone or reordering them changes the expected numbers.
 */
package me.jaltarel.api;

import static me.jaltarel.serverSwitchPro.TestServer.await;
import static me.jaltarel.serverSwitchPro.TestServer.module;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import me.jaltarel.api.core.FeatureControlAPI;
import me.jaltarel.api.core.ServerSwitchAPI;
import me.jaltarel.api.core.StatisticsAPI;
import me.jaltarel.api.exception.FeatureException;
import me.jaltarel.api.exception.ServerSwitchException;
import me.jaltarel.api.integration.ServerSwitchProIntegration;
import me.jaltarel.api.model.PlayerStatistics;
import me.jaltarel.api.model.ServerInfo;
import me.jaltarel.api.model.ServerSwitchRequest;
import me.jaltarel.api.model.StatisticsData;
import me.jaltarel.api.util.ServerSwitchProAPIHelper;
import me.jaltarel.serverSwitchPro.TestServer;
import me.jaltarel.serverSwitchPro.features.AnomalyDetectionModule;
import me.jaltarel.serverSwitchPro.features.CapacityManagementModule;
import me.jaltarel.serverSwitchPro.features.PriorityQueueModule;
import me.jaltarel.serverSwitchPro.features.v21.HealthCheckModule;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Jobs 13-16: the public API of the backend plug-in loaded by the stand-in server, with the example plug-in beside
 * it. One server serves the whole class because ServerSwitchProAPI keeps the first instance it is given, so the
 * tests run in order on shared state. Feature tables use their own base name, emptied at the start.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PublicApiTest {
    /**
     * Prefix on the example plugin's log lines; an output line carrying it shows that the example
     * received the matching API event.
     */
    private static final String EXAMPLE = "[ServerSwitchProExample] ";
    /**
     * Static so that every ordered test shares the one server started in start.
     */
    private static TestServer server;
    private static ServerSwitchProAPI api;

    @BeforeAll
    static void start() throws Exception {
        // Dropping all seven tables under the apitest base name gives each run empty feature
        // tables.
        for (String table : List.of("stats", "audit", "anomalies", "capacity", "ratelimit", "cooldown", "queue")) {
            TestServer.sql("DROP TABLE IF EXISTS apitest_" + table);
        }
        // Keys and values alternate in this list and reach TestServer.start in this order. Four
        // server groups are set: lobby 10, games 20 with display name Games, arena 5 and dead 10.
        // Rate limiting gets cooldown 0 and 100 switches per minute so repeated joins are not
        // blocked, anomaly threshold is 3 and the player cooldown 3 seconds.
        List<Object> config = new ArrayList<>(List.of("database.tablename", "apitest",
            "server-groups.lobby.max-players", 10, "server-groups.games.display-name", "Games",
            "server-groups.games.max-players", 20, "server-groups.arena.max-players", 5,
            "server-groups.dead.max-players", 10,
            "features.rate-limiting.cooldown-seconds", 0, "features.rate-limiting.max-switches-per-minute", 100,
            "features.anomaly-detection.threshold", 3, "features.cooldown.seconds", 3,
            // With timeout 0 every server that sent a heartbeat counts as down: lobby after a join.
            "features.health-checks.timeout-seconds", 0));
        // Nine features are turned on; out of 47 available this yields the 9 enabled and 38
        // disabled that the first test asserts.
        for (String feature : List.of("rate-limiting", "anomaly-detection", "statistics", "audit-logs", "cooldown",
                "capacity-management", "smart-routing", "priority-queue", "health-checks")) {
            config.addAll(List.of("features." + feature + ".enabled", true));
        }
        server = TestServer.start(config.toArray());
        // Loaded before any test runs, so the example prints its prefixed line for every event the
        // tests trigger.
        server.host.loadExample();
        api = ServerSwitchProAPI.getInstance();
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    /** Logs each player in through the proxy (a switch record for lobby), joins them and waits for their rows. */
    private static void join(String... names) throws Exception {
        StatisticsAPI stats = api.getStatistics();
        // Baselines are taken before any login, and await waits until both counts have grown by
        // exactly one per name, so an extra or missing row makes the wait fail.
        long switches = stats.getTotalSwitchCount();
        int logs = stats.getAuditLogs(1000).size();
        for (String name : names) {
            // Any earlier row for the name is deleted first, so each player has exactly one lobby
            // record before logging in.
            TestServer.sql("DELETE FROM server_switches WHERE player_name = ?", name);
            TestServer.sql("INSERT INTO server_switches (player_name, target_server) VALUES (?, 'lobby')", name);
            server.run("login " + name + " 10.0.0.7", "join " + name);
        }
        await(() -> stats.getTotalSwitchCount() == switches + names.length
                && stats.getAuditLogs(1000).size() == logs + names.length);
    }

    /**
     * Works only on smart-routing, which is enabled in config, and searches only the output
     * printed after this test starts.
     */
    @Test
    @Order(1)
    void featureControlSuspendsResumesTogglesAndReloads() throws Exception {
        FeatureControlAPI features = api.getFeatureControl();
        int from = server.output().length();
        features.suspendFeature("smart-routing");
        assertTrue(features.isSuspended("smart-routing"));
        assertEquals("SUSPENDED", features.getFeatureStatus("smart-routing").get().getStatusDescription());
        assertEquals(List.of("smart-routing"), features.getSuspendedFeatures());
        assertFalse(features.getEnabledFeatures().contains("smart-routing"));
        features.resumeFeature("smart-routing");
        assertEquals("ACTIVE", features.getFeatureStatus("smart-routing").get().getStatusDescription());
        // toggleFeature flips between suspended and active, so two toggles return to ACTIVE.
        features.toggleFeature("smart-routing");
        assertTrue(features.isSuspended("smart-routing"));
        features.toggleFeature("smart-routing");
        assertFalse(features.isSuspended("smart-routing"));
        features.disableFeature("smart-routing");
        features.enableFeature("smart-routing");
        // Suspended again just before reloadAllFeatures, which must leave no feature suspended.
        features.suspendFeature("smart-routing");
        features.reloadAllFeatures();
        assertTrue(features.getSuspendedFeatures().isEmpty());
        String out = server.output().substring(from);
        assertTrue(out.contains(EXAMPLE + "Feature suspended: smart-routing (reason: API Suspend)"), out);
        assertTrue(out.contains(EXAMPLE + "Feature resumed: smart-routing (reason: API Resume)"), out);
        assertTrue(out.contains("Feature disabled: smart-routing") && out.contains("Feature enabled: smart-routing")
                && out.contains("All features reloaded"), out);
        // Resuming a feature that is not suspended throws, with the message shaped as Feature
        // '<name>': <reason>.
        assertEquals("Feature 'smart-routing': Feature is not suspended",
                assertThrows(FeatureException.class, () -> features.resumeFeature("smart-routing")).getMessage());
        // webhooks is off in the config, and both suspend and enable throw for it.
        assertThrows(FeatureException.class, () -> features.suspendFeature("webhooks"));
        assertThrows(FeatureException.class, () -> features.enableFeature("webhooks"));
        // 47 available = 9 enabled + 38 disabled, and the full status list covers the same 47.
        assertEquals(47, features.getAvailableFeatures().size());
        assertEquals(9, features.getEnabledFeatures().size());
        assertEquals(38, features.getDisabledFeatures().size());
        assertEquals(47, features.getAllFeatureStatuses().size());
        assertEquals("DISABLED", features.getFeatureStatus("webhooks").get().getStatusDescription());
        // An unknown feature name gives an empty Optional rather than an exception.
        assertEquals(Optional.empty(), features.getFeatureStatus("no-such-feature"));
    }

    @Test
    @Order(2)
    void serverSwitchListsServersSwitchesAndRoutes() throws Exception {
        ServerSwitchAPI switching = api.getServerSwitch();
        join("ApiAlice");
        List<ServerInfo> servers = switching.getAllServers();
        // The servers come back in the order the server-groups appear in the config.
        assertEquals(List.of("lobby", "games", "arena", "dead"), servers.stream().map(ServerInfo::getServerName).toList());
        ServerInfo lobby = servers.get(0);
        // Every online player counts toward lobby, and with max 10 its capacity is players × 10,
        // so 1 player gives 10.0.
        assertEquals(Bukkit.getOnlinePlayers().size(), lobby.getPlayerCount());
        assertEquals(10, lobby.getMaxPlayers());
        assertEquals(lobby.getPlayerCount() * 10.0, lobby.getCapacityPercentage());
        assertTrue(lobby.getLastPinged() > 0);
        ServerInfo games = switching.getServerInfo("games").get();
        assertTrue(games.isOnline() && games.hasSpace());
        // games shows its display name as motd and has no players yet.
        assertEquals("Games 0/20 0.0", games.getMotd() + " " + games.getPlayerCount() + "/" + games.getMaxPlayers()
                + " " + games.getCapacityPercentage());
        assertEquals(Optional.of("lobby"), switching.getCurrentServer("ApiAlice"));

        // The whole output is kept so the later substring holds only lines printed from here on.
        String out = server.output();
        switching.switchPlayer("ApiAlice", "games");
        // An unknown player and an unconfigured server each throw, with messages in the form
        // Failed to switch player '<p>' to '<s>': <reason>.
        assertEquals("Failed to switch player 'ApiGhost' to 'games': Player not found",
                assertThrows(ServerSwitchException.class, () -> switching.switchPlayer("ApiGhost", "games")).getMessage());
        assertEquals("Failed to switch player 'ApiAlice' to 'nowhere': Target server is offline",
                assertThrows(ServerSwitchException.class, () -> switching.switchPlayer("ApiAlice", "nowhere")).getMessage());

        // games 2 of 20 leaves 90% free, arena 0 of 5 100%: arena is best
        CapacityManagementModule capacity = module("capacity-management");
        capacity.addPlayer("games");
        capacity.addPlayer("games");
        // This reports load, not free space: 2 / 20 = 10.0.
        assertEquals(10.0, switching.getServerCapacityPercentage("games"));
        assertEquals(Optional.of("arena"), switching.findBestServer("ApiAlice"));
        // Both switches are logged with lobby as the origin, with their reasons API Request and
        // Smart Routing.
        switching.smartRoute("ApiAlice");
        out = server.output().substring(out.length());
        assertTrue(out.contains(EXAMPLE + "ApiAlice switched from lobby to games (API Request)"), out);
        assertTrue(out.contains(EXAMPLE + "ApiAlice switched from lobby to arena (Smart Routing)"), out);
        assertTrue(switching.isSmartRoutingEnabled());

        // Only the +1 is asserted, because the pending count may already hold other requests.
        int pending = switching.getPendingSwitchCount();
        assertTrue(switching.queueSwitchRequest(new ServerSwitchRequest("ApiAlice", "games")));
        assertEquals(pending + 1, switching.getPendingSwitchCount());

        PriorityQueueModule queue = module("priority-queue");
        // The premium entry goes ahead of the earlier non-premium one, so ApiQueued is at position
        // 2.
        queue.enqueue("ApiQueued", false);
        queue.enqueue("ApiPremium", true);
        assertEquals(2, switching.getPriorityQueuePosition("ApiQueued"));
        assertTrue(switching.isInPriorityQueue("ApiQueued"));
        join("ApiQueued");
        // Joining takes ApiQueued out of the queue, and -1 means absent; ApiPremium remains at 1.
        assertEquals(-1, switching.getPriorityQueuePosition("ApiQueued"));
        assertFalse(switching.isInPriorityQueue("ApiQueued"));
        assertEquals(1, switching.getPriorityQueuePosition("ApiPremium"));
    }

    /**
     * Builds on the players from the earlier tests and adds ApiBob, ApiCarol and ApiMallory.
     */
    @Test
    @Order(3)
    void statisticsComeFromJoinsAuditLogAndAnomalies() throws Exception {
        StatisticsAPI stats = api.getStatistics();
        long total = stats.getTotalSwitchCount();
        int players = stats.getTotalUniquePlayers();
        StatisticsData before = stats.getTodayStatistics();
        // The save at disable writes rows for ApiAlice and ApiQueued, who were never flagged
        api.getFeatureControl().disableFeature("anomaly-detection");
        api.getFeatureControl().enableFeature("anomaly-detection");
        // Bob joins, quits, waits out the cooldown and joins again: 3 switches in all, 2 for Bob
        // and 1 for Carol.
        join("ApiBob", "ApiCarol");
        server.run("quit ApiBob");
        Thread.sleep(3100); // the 3 s cooldown
        join("ApiBob");
        // Only Bob is on cooldown, because Carol's 3 seconds ran out during the sleep.
        assertEquals(List.of("ApiBob"), List.copyOf(stats.getCooldownStatistics().keySet()));
        StatisticsData today = stats.getTodayStatistics();
        LocalDate date = LocalDate.now();
        assertEquals(before.getTotalSwitches() + 3, today.getTotalSwitches());
        assertEquals(total + 3, stats.getTotalSwitchCount());
        // The all-time unique count rises by 2, not 3, because Bob counts once.
        assertEquals(players + 2, stats.getTotalUniquePlayers());
        assertEquals(today.getTotalSwitches(), stats.getSwitchCountForDate(date));
        // Today's unique-player figure rises by 3 here, against 2 for the all-time count above.
        assertEquals(before.getUniquePlayers() + 3, today.getUniquePlayers());
        assertEquals(today.getUniquePlayers() / 4.0, today.getAveragePlayers()); // four configured servers today
        assertEquals(today.getAveragePlayers(), stats.getAveragePlayersOnline());
        assertTrue(today.getPeakPlayers() >= 3);
        assertEquals(today.getPeakPlayers(), stats.getPeakPlayersOnline());
        // All of today's switches went to lobby.
        assertEquals(Map.of("lobby", today.getTotalSwitches()), stats.getTopServersBySwitchCount(1));
        // ApiBob has 2 switches, the most of any player.
        assertEquals(Map.of("ApiBob", 2L), stats.getMostActivePlayers(1));
        assertEquals(1L, today.getPlayerSwitchCounts().get("ApiCarol"));

        PlayerStatistics bob = stats.getPlayerStatistics("ApiBob").get();
        assertEquals("2 lobby {lobby=2} true", bob.getTotalSwitches() + " " + bob.getMostVisitedServer() + " "
                + bob.getServerVisitCounts() + " " + bob.isOnCooldown());
        // Bob's two switches lie at least 2000 ms apart because of the 3.1 s sleep between them.
        assertTrue(bob.getCooldownRemaining() > 0 && bob.getLastSwitchTime() - bob.getFirstSwitchTime() >= 2000);
        assertEquals(Optional.of(bob.getLastSwitchTime()), stats.getLastSwitchTime("ApiBob"));
        assertEquals(Optional.empty(), stats.getPlayerStatistics("ApiNobody"));
        assertEquals(Optional.empty(), stats.getLastSwitchTime("ApiNobody"));

        // The single newest audit entry is Bob's second join.
        assertTrue(stats.getAuditLogs(1).get(0).endsWith(" PLAYER_SWITCH ApiBob -> lobby"), stats.getAuditLogs(1).toString());
        assertTrue(stats.getAuditLogsForPlayer("ApiBob", 5).stream().allMatch(l -> l.endsWith("PLAYER_SWITCH ApiBob -> lobby")));
        assertTrue(stats.getAuditLogsForDate(date).stream().anyMatch(l -> l.endsWith("PLAYER_SWITCH ApiCarol -> lobby")));
        // No entries exist for yesterday.
        assertEquals(List.of(), stats.getAuditLogsForDate(date.minusDays(1)));
        // Polled because the rate limiter's count for Bob only reaches 2 some time after the join.
        await(() -> Integer.valueOf(2).equals(stats.getRateLimiterStatistics().get("ApiBob")));
        JsonObject json = JsonParser.parseString(stats.exportStatisticsAsJSON()).getAsJsonObject();
        assertEquals(today.getTotalSwitches(), json.get("totalSwitches").getAsLong());
        assertEquals(2, json.getAsJsonObject("playerSwitchCounts").get("ApiBob").getAsInt());

        assertFalse(stats.hasAnomaliesDetected());
        // 11 direct logins flag the player (score 55/2); four switches past threshold 3 then add 100/2
        String out = server.run(Collections.nCopies(11, "login ApiMallory 10.0.0.9").toArray(String[]::new));
        // Integer division gives 55 / 2 = 27, so severity is 27 / 100 = 0.27, below 0.70 and shown
        // as MEDIUM.
        assertTrue(out.contains(EXAMPLE + "§e[MEDIUM]§r Anomaly: FAILED_ATTEMPTS - 11 failed connection attempts (Severity: 0.27)"), out);
        // Splitting on the marker and subtracting one counts its occurrences, which must be
        // exactly one.
        assertEquals(1, out.split("Anomaly:").length - 1);
        await(stats::hasAnomaliesDetected);
        assertEquals(List.of("ApiMallory: 27/100"), stats.getRecentAnomalies(1));
        AnomalyDetectionModule anomaly = module("anomaly-detection");
        int from = server.output().length();
        for (int i = 0; i < 4; i++) {
            // Only the fourth call returns true, since three switches stay within threshold 3.
            assertEquals(i == 3, anomaly.isAnomalous("ApiMallory"));
        }
        out = server.output().substring(from);
        // Adding 100 / 2 = 50 brings the score to 27 + 50 = 77, a severity of 0.77, which is above
        // 0.70 and shown as HIGH.
        assertTrue(out.contains(EXAMPLE + "§c[HIGH]§r Anomaly: EXCESSIVE_SWITCHING - 4 switches within 60s (Severity: 0.77)"), out);
    }

    @Test
    @Order(4)
    void helperAndIntegrationFacadesGoThroughTheApi() throws Exception {
        ServerSwitchProAPIHelper helper = ServerSwitchProAPIHelper.getInstance().init();
        join("ApiDan");
        assertTrue(helper.isFeatureAvailable("statistics") && !helper.isFeatureAvailable("webhooks"));
        // The safe variants return false instead of throwing, so a second resume of a running
        // feature gives false.
        assertTrue(helper.suspendFeatureSafely("priority-queue") && helper.resumeFeatureSafely("priority-queue"));
        assertFalse(helper.resumeFeatureSafely("priority-queue"));
        assertTrue(helper.switchPlayerSafely("ApiDan", "games"));
        assertFalse(helper.switchPlayerSafely("ApiGhost", "games"));
        assertTrue(helper.isServerOnlineSafely("games") && !helper.isServerOnlineSafely("nowhere"));
        assertEquals(api.getStatistics().getTodayStatistics().getTotalSwitches(), helper.getTodaySwitchCount());
        ServerSwitchProAPIHelper.OperationBuilder steps = helper.begin().suspendFeature("webhooks");
        // The builder collects each failure as a line ending in a newline instead of throwing.
        assertEquals("Failed to suspend webhooks: Feature 'webhooks': Feature is not enabled or does not exist\n", steps.getErrors());

        ServerSwitchProIntegration integration = new ServerSwitchProIntegration();
        assertTrue(integration.initialize());
        assertTrue(integration.getStatisticsReport().contains("Total Switches: " + helper.getTodaySwitchCount() + "\n"));
        // games still shows the 10.0 from the two addPlayer calls in the second test.
        assertEquals(10.0, integration.getServerCapacities().get("games"));
        String from = server.output();
        assertEquals(Optional.of("arena"), integration.findAndSwitchToLeastLoaded("ApiDan"));
        // Only ApiDan is switched, because ApiGhost is not online, so the count is 1.
        assertEquals(1, integration.batchSwitchPlayers(List.of("ApiDan", "ApiGhost"), "games"));
        assertTrue(server.output().substring(from.length()).contains(EXAMPLE + "ApiDan switched from lobby to arena (API Helper)"));
        Map<String, String> health = integration.getFeatureHealthStatus();
        assertEquals("HEALTHY DISABLED", health.get("statistics") + " " + health.get("webhooks"));
        // webhooks is not enabled, so each batch returns only smart-routing, the one success.
        assertEquals(List.of("smart-routing"), integration.batchSuspendFeatures(List.of("smart-routing", "webhooks")));
        assertEquals(List.of("smart-routing"), integration.batchResumeFeatures(List.of("smart-routing", "webhooks")));
        // With threshold 2, the first failure leaves the feature running and the second opens the
        // breaker and suspends it; close resumes it.
        ServerSwitchProIntegration.FeatureCircuitBreaker breaker =
                new ServerSwitchProIntegration.FeatureCircuitBreaker("priority-queue", helper, 2);
        breaker.recordFailure();
        assertFalse(api.getFeatureControl().isSuspended("priority-queue"));
        breaker.recordFailure();
        assertTrue(breaker.isOpen() && api.getFeatureControl().isSuspended("priority-queue"));
        breaker.close();
        assertFalse(api.getFeatureControl().isSuspended("priority-queue"));
        // Suspended at today's peak, resumed once fewer players are online than the threshold
        integration.suspendFeaturesIfNeeded(0);
        assertTrue(api.getFeatureControl().isSuspended("anomaly-detection"));
        // One more than the players online is above the current count, so the features are
        // resumed.
        integration.resumeFeaturesIfNormal(Bukkit.getOnlinePlayers().size() + 1);
        assertFalse(api.getFeatureControl().isSuspended("anomaly-detection"));
        integration.shutdown();
    }

    @Test
    @Order(5)
    void exampleCommandsRunThroughTheApi() throws Exception {
        // Every command except the last runs as ApiEve; the last one comes from the console, which
        // the command refuses.
        join("ApiEve");
        long switches = api.getStatistics().getTodayStatistics().getTotalSwitches();
        String out = server.run("as ApiEve /ssexample", "as ApiEve /ssexample features",
                "as ApiEve /ssexample suspend smart-routing", "as ApiEve /ssexample resume smart-routing",
                "as ApiEve /ssexample resume smart-routing", "as ApiEve /ssexample suspend",
                "as ApiEve /ssexample switch ApiEve games", "as ApiEve /ssexample switch ApiGhost games",
                "as ApiEve /ssexample servers", "as ApiEve /ssexample player ApiEve", "as ApiEve /ssexample player ApiNobody",
                "as ApiEve /ssexample stats", "as ApiEve /ssexample bogus", "/ssexample stats");
        // Each line is checked by containment, not by order. lobby appears OFFLINE because of the
        // timeout-0 health setting. ApiMallory's 77/100 is the score reached in the statistics
        // test, and the switch count comes from the figure taken before the commands ran.
        for (String line : new String[] {"[to ApiEve] §e/ssexample player <name>§r - Show player stats",
            "[to ApiEve] §r§a• statistics [ACTIVE]", "[to ApiEve] §r§c• webhooks [DISABLED]",
            "[to ApiEve] §aSuccessfully suspended: smart-routing", "Feature suspended: smart-routing (reason: API Suspend)",
            "[to ApiEve] §aSuccessfully resumed: smart-routing",
            "[to ApiEve] §cError: Feature 'smart-routing': Feature is not suspended",
            "[to ApiEve] §cUsage: /ssexample suspend <feature>", "ApiEve switched from lobby to games (Admin command)",
            "[to ApiEve] §aSuccessfully switched ApiEve to games",
            "[to ApiEve] §cError: Failed to switch player 'ApiGhost' to 'games': Player not found",
            "[to ApiEve] §r§aONLINE§r games [2/20] 10.0% capacity", "[to ApiEve] §r§cOFFLINE§r lobby [",
            "[to ApiEve] §eTotal Switches: §r1", "[to ApiEve] §eMost Visited: §rlobby", "[to ApiEve] §eOn Cooldown: §rYes",
            "[to ApiEve] §cNo statistics found for: ApiNobody", "[to ApiEve] §eTotal Switches: §r" + switches,
            "[to ApiEve] §eMost Active Player: §rApiBob", "[to ApiEve] §elobby: §r" + switches + " switches",
            "[to ApiEve] §c⚠ Anomalies Detected!", "[to ApiEve] §c• ApiMallory: 77/100",
            "[to ApiEve] Unknown subcommand: bogus", "[to console] This command can only be used by players!"}) {
            assertTrue(out.contains(line), line + "\n" + out);
        }
    }

    @Test
    @Order(6)
    void serverListFollowsHealthCapacityAndFeatureState() throws Exception {
        ServerSwitchAPI switching = api.getServerSwitch();
        HealthCheckModule health = module("health-checks");
        // With timeout 0, a heartbeat makes dead count as down, just as lobby does.
        health.heartbeat("dead");
        assertFalse(switching.isServerOnline("lobby") || switching.isServerOnline("dead"));
        assertEquals("Failed to switch player 'ApiEve' to 'dead': Target server is offline",
                assertThrows(ServerSwitchException.class, () -> switching.switchPlayer("ApiEve", "dead")).getMessage());
        CapacityManagementModule capacity = module("capacity-management");
        // Five additions fill arena's maximum of 5, so it has no space and games becomes the best
        // choice.
        for (int i = 0; i < 5; i++) {
            capacity.addPlayer("arena");
        }
        assertFalse(switching.getServerInfo("arena").get().hasSpace());
        assertEquals(Optional.of("games"), switching.findBestServer("ApiEve"));
        // A heartbeat takes games down too, so no candidate is left: findBestServer is empty and
        // smartRoute throws with target N/A.
        health.heartbeat("games");
        assertEquals(Optional.empty(), switching.findBestServer("ApiEve"));
        assertEquals("Failed to switch player 'ApiEve' to 'N/A': No suitable server found",
                assertThrows(ServerSwitchException.class, () -> switching.smartRoute("ApiEve")).getMessage());
        assertEquals(Optional.empty(), switching.getCurrentServer("ApiGhost"));

        // Features turned off: max-players from config with no players, no smart routing, no queue
        ((PriorityQueueModule) module("priority-queue")).enqueue("ApiWaiting", false);
        server.run("/ssp toggle capacity-management", "/ssp toggle smart-routing", "/ssp toggle priority-queue",
                "/ssp toggle health-checks");
        ServerInfo arena = switching.getServerInfo("arena").get();
        // Without capacity-management the count is 0 and the maximum is config's 5; without
        // health-checks arena counts as online, with lastPinged 0.
        assertEquals("true 0/5 0.0 0", arena.isOnline() + " " + arena.getPlayerCount() + "/" + arena.getMaxPlayers()
                + " " + arena.getCapacityPercentage() + " " + arena.getLastPinged());
        assertFalse(switching.isSmartRoutingEnabled());
        // The result is -1 even though ApiWaiting was put in the queue before the toggle.
        assertEquals(-1, switching.getPriorityQueuePosition("ApiWaiting"));
    }

    @Test
    @Order(7)
    void oldStatisticsCountInRangesAndAreCleared() throws Exception {
        StatisticsAPI stats = api.getStatistics();
        LocalDate today = LocalDate.now();
        // Two rows for games: 7 switches 40 days ago and 3 switches 10 days ago.
        TestServer.sql("INSERT INTO apitest_stats (date, server_name, total_switches, unique_players) VALUES "
                + "(?, 'games', 7, 2), (?, 'games', 3, 1)", today.minusDays(40), today.minusDays(10));
        assertEquals(7, stats.getSwitchCountForDate(today.minusDays(40)));
        StatisticsData range = stats.getStatisticsForDateRange(today.minusDays(40), today.minusDays(10));
        // The range sums the switches, 7 + 3 = 10, and unique players come out as 2 rather than 2
        // + 1.
        assertEquals("10 2 {games=10}", range.getTotalSwitches() + " " + range.getUniquePlayers() + " " + range.getServerSwitchCounts());
        // Clearing beyond 30 days removes only the 40-day row.
        assertEquals(1, stats.clearOldStatistics(30));
        assertEquals(0, stats.getSwitchCountForDate(today.minusDays(40)));
        assertEquals(3, stats.getSwitchCountForDate(today.minusDays(10)));
        // A 5-day cutoff removes the 10-day row; 0 days then deletes nothing, so today's rows
        // remain.
        assertEquals(1, stats.clearOldStatistics(5));
        assertEquals(0, stats.clearOldStatistics(0));
        // After clearing, the all-time total equals today's, because only today's rows remain.
        assertEquals(stats.getTodayStatistics().getTotalSwitches(), stats.getTotalSwitchCount());
    }
}
