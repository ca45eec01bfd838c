package me.jaltarel.serverSwitchPro;

import static me.jaltarel.serverSwitchPro.TestServer.assertPrinted;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import me.jaltarel.api.event.AnomalyDetectedEvent;
import me.jaltarel.serverSwitchPro.features.v21.SwitchLockModule;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

import stubs.host.BackendServer;

/** Jobs 2-5: the proxy check, the free daily limit, join/leave messages and the login gates. */
class LoginTest {

    @Test
    void proxyCheckLetsARecordedSwitchInAndKicksTellsAuditsAndCountsADirectJoin() throws Exception {
        // The audit table takes its name from database.tablename, so dropping the l2_ tables
        // empties l2_audit before the counts at the end are taken.
        TestServer.dropTables("l2");
        try (TestServer server = TestServer.start("database.tablename", "l2", "features.audit-logs.enabled", true, "features.anomaly-detection.enabled", true)) {
            // server_switches has no l2 prefix and is not dropped, so leftover rows for these two
            // names are cleared by hand; the inserted row is the recorded switch that should let
            // PcStaff in.
            TestServer.sql("DELETE FROM server_switches WHERE player_name IN ('PcStaff', 'PcDirect')");
            TestServer.sql("INSERT INTO server_switches (player_name, target_server) VALUES ('PcStaff', 'lobby')");
            // PcStaff gets serverswitch.notify before logging in, which is why it receives the
            // direct-join alert about PcDirect.
            String out = server.run("grant PcStaff serverswitch.notify", "login PcStaff 10.2.0.1", "join PcStaff", "login PcDirect 10.2.0.2",
                    "/ssp anomalies PcDirect");
            // One kicked direct join is expected to leave PcDirect at an anomaly score of 2/100.
            assertPrinted(out, "[login] PcStaff allowed", "[login] PcDirect kicked (KICK_OTHER)",
                    "[to PcStaff] §8[§bServerSwitch§8] §cPcDirect attempted to join the backend server directly!", "Anomaly Score for §bPcDirect§7: §f2/100");
            // The allowed login uses up the recorded switch: its row must be gone afterwards.
            assertEquals("0", TestServer.sql("SELECT COUNT(*) FROM server_switches WHERE player_name = 'PcStaff'"));
            // Both audit counts are polled because the rows are written off the login thread; the
            // direct attempt is logged with the kicked player's IP and the target server lobby.
            TestServer.await(() -> "1".equals(TestServer.sql("SELECT COUNT(*) FROM l2_audit WHERE player_name = 'PcDirect' AND action_type = 'DIRECT_CONNECTION_ATTEMPT' AND target_server = 'lobby' AND ip_address = '10.2.0.2'")));
            TestServer.await(() -> "1".equals(TestServer.sql("SELECT COUNT(*) FROM l2_audit WHERE player_name = 'PcStaff' AND action_type = 'PLAYER_SWITCH' AND target_server = 'lobby'")));
        }
    }

    @Test
    void anomalyDetectionFlagsAPlayerWhoGetsInMoreOftenThanTheThreshold() throws Exception {
        TestServer.dropTables("l10");
        // With the proxy check off every login gets in, so only how often each name gets in is
        // measured; AnoMany's three logins exceed the threshold of 2, AnoOnce's single login does
        // not.
        try (TestServer server = TestServer.start("proxy-check.enabled", false, "database.tablename", "l10",
                "features.anomaly-detection.enabled", true, "features.anomaly-detection.threshold", 2)) {
            // The list is thread-safe because the event may be fired on a thread other than the
            // test's.
            List<String> events = new CopyOnWriteArrayList<>();
            Bukkit.getPluginManager().registerEvents(new Listener() {
                @EventHandler
                public void onAnomaly(AnomalyDetectedEvent event) {
                    events.add(event.getAnomalyType() + " " + event.getPlayerName());
                }
            }, Bukkit.getPluginManager().getPlugin("ServerSwitchPro"));
            // AnoMany logs in three times with a quit between each; the expected score is 50/100,
            // and the assertion below expects exactly one EXCESSIVE_SWITCHING event over all three
            // logins.
            assertPrinted(server.run("login AnoOnce 10.2.2.1", "login AnoMany 10.2.2.2", "quit AnoMany", "login AnoMany 10.2.2.2", "quit AnoMany",
                    "login AnoMany 10.2.2.2", "/ssp anomalies AnoMany"), "[login] AnoMany allowed", "Anomaly Score for §bAnoMany§7: §f50/100");
            assertEquals(List.of("EXCESSIVE_SWITCHING AnoMany"), events);
            // The command is repeated until AnoMany's entry shows up; AnoOnce, who got in once,
            // must not be listed at all.
            String top = TestServer.awaitPrinted(server, "/ssp anomalies top", "§bAnoMany§7: §e50/100");
            assertFalse(top.contains("AnoOnce"), top);
        }
    }

    @Test
    void eachBypassLetsADirectJoinIn() throws Exception {
        // Two ways past the kick are tried: an address in proxy-check.bypass-ips, and a row in
        // direct_join_bypass_ips with the bypass feature on. ByNone uses neither and is kicked.
        try (TestServer server = TestServer.start("proxy-check.bypass-ips", List.of("10.2.1.2"), "features.direct-join-bypass.enabled", true)) {
            // INSERT IGNORE turns a duplicate-key error into a warning, so an identical row from
            // an earlier run does not stop the test.
            TestServer.sql("INSERT IGNORE INTO direct_join_bypass_ips (player_ip, player_name) VALUES ('10.2.1.3', 'ByTable')");
            assertPrinted(server.run("login ByIp 10.2.1.2", "login ByTable 10.2.1.3", "login ByNone 10.2.1.4"),
                    "[login] ByIp allowed", "[login] ByTable allowed", "[login] ByNone kicked");
        }
        // A third way: with the proxy check off, a login from an unlisted address is let in.
        try (TestServer server = TestServer.start("proxy-check.enabled", false)) {
            assertPrinted(server.run("login ByOff 10.2.1.5"), "[login] ByOff allowed");
        }
    }

    @Test
    void freeDailyCountSurvivesARestartKicksAtTheLimitAndStartsAgainOnANewDay() throws Exception {
        // The server is not in try-with-resources because the test stops the host itself and
        // reuses its folder through restart, so the folder is deleted in the finally block instead
        // of by close.
        TestServer server = TestServer.start("proxy-check.enabled", false);
        // The file holds the date and the day's count separated by a space, e.g. "<today> 1" after
        // one login.
        Path counter = server.dir.resolve("plugins/ServerSwitchPro/usage-counter.txt");
        try {
            server.run("login DayA 10.3.0.1");
            // The counter is read only after stopping, and the test expects the count to be in the
            // file by then.
            server.host.stop();
            assertEquals(LocalDate.now() + " 1", Files.readString(counter));
            // The test relies on a count of 50000 for today being at or past the daily limit, so
            // the next ordinary login must be refused.
            Files.writeString(counter, LocalDate.now() + " 50000");
            // restart keeps the same config.yml and counter file. DayB is refused with the
            // daily-limit message, while DayVip, holding serverswitch.bypasslimit, still gets in.
            assertPrinted(restart(server.dir, "grant DayVip serverswitch.bypasslimit", "login DayB 10.3.0.2", "login DayVip 10.3.0.3"),
                    "[login] DayB kicked (KICK_OTHER): §8[§bServerSwitch§8] §cYou have reached the server switch daily limit. Please try again tomorrow!",
                    "[login] DayVip allowed");
            // 50000 + 1 = 50001 shows that the bypassing login is still counted and the refused
            // one is not.
            assertEquals(LocalDate.now() + " 50001", Files.readString(counter));
            // Yesterday's date with a high count: the next start must treat today as a new day.
            Files.writeString(counter, LocalDate.now().minusDays(1) + " 50000");
            assertPrinted(restart(server.dir, "login DayC 10.3.0.4"), "[login] DayC allowed");
            // After the reset, DayC's login is the first of today, so the count is 1 rather than
            // 50001.
            assertEquals(LocalDate.now() + " 1", Files.readString(counter));
        } finally {
            // Paths are sorted deepest first, so each file is deleted before the folder that holds
            // it.
            try (Stream<Path> paths = Files.walk(server.dir)) {
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    /** Starts the plug-in again in a new stand-in server on the same folder, runs the lines, stops it and returns what it printed. */
    private static String restart(Path dir, String... lines) throws Exception {
        // A fresh buffer, so the returned text holds only this run's output.
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // config.yml is not written again here, so the overrides from the first start stay in
        // effect.
        BackendServer host = new BackendServer(dir.toFile(), new PrintStream(printed, true, StandardCharsets.UTF_8));
        // Loads the plug-in from the same classes folder that TestServer.start uses.
        host.load(new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        for (String line : lines) {
            host.handle(line);
        }
        // The host is stopped before returning, and the caller reads the counter file after that.
        host.stop();
        return printed.toString(StandardCharsets.UTF_8);
    }

    @Test
    void joinAndLeaveMessagesAreCustomOrOff() throws Exception {
        // {player} in each message is replaced by the joining or leaving name, as the expected [to
        // everyone] lines show.
        try (TestServer server = TestServer.start("proxy-check.enabled", false, "settings.Custom-join-leaveMessages", true,
                "messages.joinMessage", "§a+ {player}", "messages.leaveMessage", "§c- {player}")) {
            assertPrinted(server.run("login MsgA 10.4.0.1", "join MsgA", "quit MsgA"), "[to everyone] §a+ MsgA", "[to everyone] §c- MsgA");
        }
        try (TestServer server = TestServer.start("proxy-check.enabled", false, "settings.Disable-join-leaveMessages", true)) {
            // With the messages disabled, neither join nor quit sends anything to everyone.
            assertFalse(server.run("login MsgB 10.4.0.2", "join MsgB", "quit MsgB").contains("[to everyone]"));
        }
    }

    @Test
    void rateLimitAndCooldownRefuseTheNextLoginWithTheSecondsLeft() throws Exception {
        // The regex below accepts 590 to 599 seconds left: the second login follows at once, so
        // about 599 of the 599-second cooldown remains, with room for rounding and slow steps.
        try (TestServer server = TestServer.start("proxy-check.enabled", false, "features.rate-limiting.enabled", true, "features.rate-limiting.cooldown-seconds", 599)) {
            // RateB, with another name and address, is still let in, so the limit does not hold
            // back everyone at once.
            String out = server.run("login RateA 10.6.0.1", "quit RateA", "login RateA 10.6.0.1", "login RateB 10.6.0.2");
            assertPrinted(out, "[login] RateA allowed", "[login] RateB allowed");
            assertTrue(Pattern.compile("RateA kicked \\(KICK_OTHER\\): §cYou are switching too fast! Wait 59\\ds").matcher(out).find(), out);
        }
        // The same sequence with the plain cooldown feature, which answers with its own message.
        try (TestServer server = TestServer.start("proxy-check.enabled", false, "features.cooldown.enabled", true, "features.cooldown.seconds", 599)) {
            String out = server.run("login CoolA 10.6.0.3", "quit CoolA", "login CoolA 10.6.0.3", "login CoolB 10.6.0.4");
            assertPrinted(out, "[login] CoolA allowed", "[login] CoolB allowed");
            assertTrue(Pattern.compile("CoolA kicked \\(KICK_OTHER\\): §cPlease wait 59\\ds before switching").matcher(out).find(), out);
        }
    }

    /** LiteBans, switch lock, VPN prefixes, IP reputation, session fingerprint, maintenance and the required permission, all on; the free count takes only who got in. */
    @Test
    void eachPlayerGateRefusesItsCaseAndLetsTheOthersIn() throws Exception {
        // Clears the g5_ tables, among them g5_ip_rep and g5_sessions, which are filled below.
        TestServer.dropTables("g5");
        // The LiteBans data lives in its own database with a minimal player_history (name to uuid)
        // and bans table (reason, end time in Unix seconds, active flag).
        TestServer.sql("CREATE DATABASE IF NOT EXISTS ssp_litebans");
        TestServer.sql("CREATE TABLE IF NOT EXISTS ssp_litebans.player_history (name VARCHAR(16), uuid VARCHAR(36))");
        TestServer.sql("CREATE TABLE IF NOT EXISTS ssp_litebans.bans (uuid VARCHAR(36), reason VARCHAR(255), until_timestamp BIGINT, active BOOLEAN)");
        TestServer.sql("DELETE FROM ssp_litebans.player_history");
        TestServer.sql("DELETE FROM ssp_litebans.bans");
        TestServer.sql("INSERT INTO ssp_litebans.player_history VALUES ('GtBanned', 'u-1'), ('GtPassed', 'u-2')");
        // GtBanned (u-1) has a lifted ban and an active one with no end time, so only "Banned for
        // griefing" should apply. GtPassed (u-2) has an active ban that ended 60 seconds ago and
        // must be let in.
        TestServer.sql("INSERT INTO ssp_litebans.bans VALUES ('u-1', 'Lifted', NULL, 0), ('u-1', 'Banned for griefing', NULL, 1), ('u-2', 'Expired', UNIX_TIMESTAMP() - 60, 1)");
        try (TestServer server = TestServer.start("proxy-check.enabled", false, "database.tablename", "g5",
                "features.litebans-integration.enabled", true, "features.litebans-integration.database", "ssp_litebans",
                "features.switch-lock.enabled", true, "features.vpn-detection.enabled", true, "features.vpn-detection.blocked-ip-prefixes", List.of("10.66."),
                "features.ip-reputation.enabled", true, "features.session-fingerprint.enabled", true, "features.maintenance-mode.enabled", true,
                "features.luckperms-sync.enabled", true, "conditional-access.player-level-based.rules.0.required-permission", "lobby.join")) {
            // A score of 80 is expected to be flagged and 79 to be let in.
            TestServer.sql("INSERT INTO g5_ip_rep (ip, score) VALUES ('10.5.0.5', 80), ('10.5.0.6', 79)");
            TestServer.sql("INSERT INTO g5_sessions (player_name, ip) VALUES ('GtSession', '10.5.0.7')");
            // The lock is set directly on the module, since no console line is used for it.
            TestServer.<SwitchLockModule>module("switch-lock").lockPlayer("GtLocked", "test");
            // Everyone except GtNoPerm gets lobby.join, the permission the access rule requires,
            // so GtNoPerm alone is refused with "Access denied."
            List<String> lines = new ArrayList<>(Stream.of("GtStaff", "GtBanned", "GtPassed", "GtVpn", "GtFlagged", "GtOkIp", "GtSession", "GtLocked", "GtMaint")
                    .map(name -> "grant " + name + " lobby.join").toList());
            // GtStaff has notify to receive the VPN and session alerts, and GtVpn's address starts
            // with the blocked prefix 10.66. Maintenance is on for lobby only around GtMaint's
            // first login, and the last "/ssp maintenance on" has no server, so it is expected to
            // print the usage line.
            lines.addAll(List.of("grant GtStaff serverswitch.notify", "login GtStaff 10.5.0.1", "login GtNoPerm 10.5.0.2", "login GtBanned 10.5.0.3",
                    "login GtPassed 10.5.0.4", "login GtVpn 10.66.0.4", "login GtFlagged 10.5.0.5", "login GtOkIp 10.5.0.6", "login GtSession 10.5.0.8",
                    "login GtSession 10.5.0.7", "login GtLocked 10.5.0.9", "/ssp maintenance on lobby", "login GtMaint 10.5.0.10",
                    "/ssp maintenance off lobby", "login GtMaint 10.5.0.10", "/ssp maintenance on"));
            assertPrinted(server.run(lines.toArray(String[]::new)), "[login] GtStaff allowed", "[login] GtNoPerm kicked (KICK_OTHER): §cAccess denied.",
                    "[login] GtBanned kicked (KICK_BANNED): Banned for griefing", "[login] GtPassed allowed",
                    "[login] GtVpn kicked (KICK_OTHER): §cSuspicious connection blocked.", "[to GtStaff] §8[§bServerSwitch§8] VPN/proxy block: GtVpn (10.66.0.4)",
                    "[login] GtFlagged kicked (KICK_OTHER): §cYour connection has been flagged.", "[login] GtOkIp allowed",
                    "[login] GtSession kicked (KICK_OTHER): §cSession verification failed.", "[to GtStaff] §8[§bServerSwitch§8] Session mismatch: GtSession",
                    "[login] GtSession allowed", "[login] GtLocked kicked (KICK_OTHER): §cPlease wait before switching again.",
                    "§aMaintenance enabled for §elobby", "[login] GtMaint kicked (KICK_OTHER): §cServer under maintenance.",
                    "§aMaintenance disabled for §elobby", "[login] GtMaint allowed", "§cUsage: /ssp maintenance <on|off> <server>");
            // Five logins get in (GtStaff, GtPassed, GtOkIp, GtSession's second, GtMaint's
            // second), and the refused ones add nothing.
            assertEquals(LocalDate.now() + " 5", Files.readString(server.dir.resolve("plugins/ServerSwitchPro/usage-counter.txt")), "only the logins let in count");
        }
    }

    /** A ban lookup that fails while the LiteBans database is away is not kept as "not banned". */
    @Test
    void aFailedBanLookupIsNotCached() throws Exception {
        // The LiteBans database is removed first, so the first ban lookup fails.
        TestServer.sql("DROP DATABASE IF EXISTS ssp_litebans_late");
        try (TestServer server = TestServer.start("proxy-check.enabled", false, "features.litebans-integration.enabled", true,
                "features.litebans-integration.database", "ssp_litebans_late")) {
            // While the lookup fails, the login is let in.
            assertPrinted(server.run("login LbLate 10.5.1.1", "quit LbLate"), "[login] LbLate allowed");
            // The ban is created only after that failed lookup; had the failure been kept as "not
            // banned", the next login would be let in too.
            TestServer.sql("CREATE DATABASE ssp_litebans_late");
            TestServer.sql("CREATE TABLE ssp_litebans_late.player_history AS SELECT 'LbLate' AS name, 'u-9' AS uuid");
            TestServer.sql("CREATE TABLE ssp_litebans_late.bans AS SELECT 'u-9' AS uuid, 'Late ban' AS reason, NULL AS until_timestamp, 1 AS active");
            assertPrinted(server.run("login LbLate 10.5.1.1"), "[login] LbLate kicked (KICK_BANNED): Late ban");
        }
    }

    @Test
    void scheduledOpensRefuseOnAClosedDayAndLetInOnAnOpenOne() throws Exception {
        // The open range 00:00-23:59 does not cover the last minute of the day, so the test is
        // skipped then instead of failing.
        assumeTrue(LocalTime.now().isBefore(LocalTime.of(23, 59)), "an open-times range ends at 23:59 at the latest");
        // Only tomorrow's day name is allowed, so today's login is refused even though the time
        // range covers it.
        try (TestServer server = TestServer.start("proxy-check.enabled", false, "features.scheduled-server-opens.enabled", true,
                "features.scheduled-server-opens.servers.lobby.opens", "daily", "features.scheduled-server-opens.open-times", List.of("00:00-23:59"),
                "features.scheduled-server-opens.allowed-days", List.of(LocalDate.now().plusDays(1).getDayOfWeek().name()))) {
            assertPrinted(server.run("login OpenA 10.9.0.1"), "[login] OpenA kicked (KICK_OTHER): §cThis server is not open yet.");
            File file = server.dir.resolve("plugins/ServerSwitchPro/config.yml").toFile();
            YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
            // Today's day is written in lower case; the expected admission after reload shows the
            // day match ignores case.
            config.set("features.scheduled-server-opens.allowed-days", List.of(LocalDate.now().getDayOfWeek().name().toLowerCase()));
            config.save(file);
            // /ssp reload makes the plug-in read the changed file before the login.
            assertPrinted(server.run("/ssp reload", "login OpenA 10.9.0.1"), "[login] OpenA allowed");
        }
    }
}
