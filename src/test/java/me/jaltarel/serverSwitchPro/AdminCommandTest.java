package me.jaltarel.serverSwitchPro;

import static me.jaltarel.serverSwitchPro.TestServer.assertPrinted;
import static me.jaltarel.serverSwitchPro.TestServer.awaitPrinted;

import java.util.List;

import me.jaltarel.serverSwitchPro.features.BroadcastModule;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job 7: the /ssp subcommands that read or change one feature, on one shared server; players from 10.7.0.1 skip
 * the proxy check. Only the stats test lets players join.
 */
class AdminCommandTest {
    /**
     * Prefix the plug-in puts before its chat replies, reused here to build the expected lines.
     */
    private static final String PREFIX = "§8[§bServerSwitch§8] ";
    /**
     * Shared by every test: created in start and closed in stop.
     */
    private static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        // The a7 tables are dropped first so counts such as the two switches in the stats test
        // start from empty tables rather than from an earlier run.
        TestServer.dropTables("a7");
        // Settings go in as alternating key and value arguments. The nine features enabled here
        // are the 9 that the status test expects out of 47.
        server = TestServer.start("database.tablename", "a7", "proxy-check.bypass-ips", List.of("10.7.0.1"), "features.statistics.enabled", true,
                "features.audit-logs.enabled", true, "features.rate-limiting.enabled", true, "features.capacity-management.enabled", true,
                "features.broadcasts.enabled", true, "features.audit-replay.enabled", true, "features.heatmap.enabled", true,
                "features.popularity-ranking.enabled", true, "features.config-profiles.enabled", true);
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    @Test
    void bareCommandShowsTheHelpAndAnUnknownOneSaysSo() throws Exception {
        // Two lines in one run: the bare /ssp prints the help block, and an unknown subcommand
        // gets the unknown-command reply behind the prefix.
        assertPrinted(server.run("/ssp", "/ssp nonsense"), "[to console] §8§m------- ServerSwitch Pro Admin Commands -------",
                "§7  /ssp capacity <server|all> §8- §fView capacity", "§7  /ssp popular [limit] §8- §fTop servers", PREFIX + "§cUnknown command. Type /ssp for help.");
    }

    @Test
    void featuresListsEachKnownFeatureOnOrOff() throws Exception {
        // statistics and heatmap are enabled in start and switch-gui is not, so switch-gui is
        // listed with a different marker code.
        assertPrinted(server.run("/ssp features"), PREFIX + "§7Active Features:", " §8- §astatistics", " §8- §aheatmap", " §8- §cswitch-gui");
    }

    @Test
    void statusShowsVersionActiveFeaturesAndFreeMode() throws Exception {
        // 9/47 counts the features switched on in start, and Premium No is the free mode.
        assertPrinted(server.run("/ssp status"), " §7Version: §b2.1.0", " §7Active Features: §b9/47", " §7Premium: §bNo");
    }

    @Test
    void auditShowsAPlayersSwitches() throws Exception {
        // The login from the bypass address is itself logged as a PLAYER_SWITCH, so the audit
        // shows one entry even though this test never joins.
        server.run("login AuP 10.7.0.1");
        assertPrinted(awaitPrinted(server, "/ssp audit AuP 5", "PLAYER_SWITCH"), PREFIX + "§7Audit Logs for §bAuP§7 (Last 1):", "§bPLAYER_SWITCH§7 - §f");
        // An unknown player gets the no-logs reply, and a missing player argument gets the usage
        // line.
        assertPrinted(server.run("/ssp audit Nobody", "/ssp audit"), PREFIX + "§7No audit logs found for §bNobody", PREFIX + "§cUsage: /ssp audit <player> [limit]");
    }

    @Test
    void statsHeatmapAndPopularCountTheJoins() throws Exception {
        // Two players log in and join lobby, giving the two switches and two unique players that
        // stats, heatmap and popular all report.
        server.run("login StA 10.7.0.1", "join StA", "login StB 10.7.0.1", "join StB");
        // Waits until the all-servers stats show both switches before the single-run assertions
        // below read them.
        awaitPrinted(server, "/ssp stats all", "  §blobby§7: §fSwitches=§b2 §7UniquePlayers=§b2");
        assertPrinted(server.run("/ssp stats lobby", "/ssp stats"), "  §7Total Switches: §b2", "  §7Unique Players: §b2", PREFIX + "§cUsage: /ssp stats <server|all>");
        // heatmap and popular report the same two joins, and each gets its own wait.
        awaitPrinted(server, "/ssp heatmap", " => §b2");
        awaitPrinted(server, "/ssp popular 3", " §7lobby: §b2");
    }

    @Test
    void ratelimitShowsWhetherAPlayerMaySwitch() throws Exception {
        // RlC's login already counts as 1 of the 10 switches allowed per minute, and Can Switch
        // reads No right after it.
        assertPrinted(server.run("login RlC 10.7.0.1", "/ssp ratelimit RlC"), PREFIX + "§7Rate Limit Info for §bRlC§7:", "  §7Can Switch: §bNo",
                "  §7Switches This Minute: §b1/10");
        // A name that never logged in has no switches, so it may switch at once with 0s cooldown
        // and 0/10 counted. The bare command gets the usage line.
        assertPrinted(server.run("/ssp ratelimit RlFresh", "/ssp ratelimit"), "  §7Can Switch: §bYes", "  §7Cooldown Remaining: §b0s",
                "  §7Switches This Minute: §b0/10", PREFIX + "§cUsage: /ssp ratelimit <player>");
    }

    @Test
    void capacityRegistersAndShowsServersAndSaysWhenOneIsNotRegistered() throws Exception {
        // Registers survival with 40 slots, then reads it alone and in the all list; with no
        // players the load is 0.0% and 0/40. The last four lines cover an unregistered server, a
        // missing action, a missing max-players and a non-numeric one.
        assertPrinted(server.run("/ssp capacity register survival 40", "/ssp capacity survival", "/ssp capacity all", "/ssp capacity nowhere",
                        "/ssp capacity", "/ssp capacity register survival", "/ssp capacity register survival many"),
                PREFIX + "§aServer §bsurvival§a registered with §b40§a max players.", "  §7Load: §a0.0%", "  §7Players: §b0§7 / §b40",
                "  §bsurvival§7: §a0.0%§7 (0/40)", PREFIX + "§cServer §bnowhere§c not registered.",
                PREFIX + "§cUsage: /ssp capacity <server|all|register> [args]", PREFIX + "§cUsage: /ssp capacity register <server> <max-players>",
                PREFIX + "§cInvalid number: many");
    }

    @Test
    void broadcastsAreListedAndSwitchedOffAndOn() throws Exception {
        // The broadcast is created through the loaded module, since the subcommands under test
        // only list and toggle broadcasts.
        TestServer.<BroadcastModule>module("broadcasts").createBroadcast("news", "§eNews!");
        // A new broadcast is listed with the check mark until disable switches it off.
        assertPrinted(server.run("/ssp broadcasts", "/ssp broadcasts disable news"), PREFIX + "§7Broadcasts (1):", "  §a✓ §bnews§7: §eNews!",
                PREFIX + "§cDisabled broadcast: §bnews");
        // After disable it is listed with the cross. Enable restores the check mark, and enable
        // without an id gets the usage line.
        assertPrinted(server.run("/ssp broadcasts", "/ssp broadcasts enable news", "/ssp broadcasts", "/ssp broadcasts enable"),
                "  §c✗ §bnews§7: §eNews!", PREFIX + "§aEnabled broadcast: §bnews", "  §a✓ §bnews", PREFIX + "§cUsage: /ssp broadcasts [enable|disable] <id>");
    }

    @Test
    void dbinfoShowsTheConfiguredDatabase() throws Exception {
        // None of these keys are passed in start, so the expected values come from the settings
        // every TestServer starts with.
        assertPrinted(server.run("/ssp dbinfo"), "  §7Host: §b127.0.0.1", "  §7Port: §b3306", "  §7Database: §bserverswitch_test", "  §7User: §bssp");
    }

    @Test
    void replayShowsAPlayersTimeline() throws Exception {
        // A login alone makes a replay entry, and with no earlier server it reads null -> lobby.
        server.run("login RpP 10.7.0.1");
        awaitPrinted(server, "/ssp replay RpP", " | PLAYER_SWITCH | null -> lobby");
        assertPrinted(server.run("/ssp replay"), PREFIX + "§cUsage: /ssp replay <player> [limit]");
    }

    @Test
    void profileWantsAnActionAndAName() throws Exception {
        // The action is given but the name is missing, so the usage line is expected.
        assertPrinted(server.run("/ssp profile save"), PREFIX + "§cUsage: /ssp profile <load|save> <name>");
    }

    @Test
    void tabCompletesSubcommandsAndTheirFirstArgument() throws Exception {
        // Each line ends with a space, so completion is asked for the next, empty argument. The
        // toggle list is matched only by its start.
        assertPrinted(server.run("tab console /ssp ", "tab console /ssp capacity ", "tab console /ssp broadcasts ", "tab console /ssp toggle "),
                "[tab] [reload, features, toggle, status, audit, stats, anomalies, ratelimit, capacity, broadcasts, dbinfo, cleardata, maintenance, profile, replay, heatmap, popular]",
                "[tab] [all]", "[tab] [enable, disable]", "[tab] [rate-limiting, anomaly-detection, statistics,");
    }

    @Test
    void playerWithoutTheAdminPermissionIsRefusedAndGetsNoCompletions() throws Exception {
        // Without serverswitchpro.admin the status command is refused and tab completion gives an
        // empty list.
        assertPrinted(server.run("login NoAdmin 10.7.0.1", "as NoAdmin /ssp status", "tab NoAdmin /ssp "),
                "[to NoAdmin] " + PREFIX + "§cYou don't have permission to use this command.", "[tab] []");
        // Once the permission is granted, the same command prints the status to that player.
        assertPrinted(server.run("grant NoAdmin serverswitchpro.admin", "as NoAdmin /ssp status"), "[to NoAdmin]  §7Version: §b2.1.0");
    }
}
