/*
 * Covers the subcommands that change what is loaded or stored (toggle, reload, cleardata,
 * anomalies) plus /servergui and /party. Each test starts its own server so loading or clearing in
 * one cannot leak into another. toggle writes the enabled flag to config.yml, and a test reads it
 * back from disk. The anomalies test starts two servers on the same tables, to show that data the
 * first one saved on shutdown is read back by the second.
 */
package me.jaltarel.serverSwitchPro;

import static me.jaltarel.serverSwitchPro.TestServer.assertPrinted;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** Job 7's subcommands that load, unload or empty features, and job 8's /servergui and /party; each test on its own server. */
class FeatureCommandTest {
    /**
     * Prefix the plug-in puts before its chat replies.
     */
    private static final String PREFIX = "§8[§bServerSwitch§8] ";

    /** The first reload leaves the plug-in with a configuration object other than the one it started with. */
    @Test
    void toggleOffUnloadsAtOnceAndToggleOnLoadsAtReload() throws Exception {
        try (TestServer server = TestServer.start("database.tablename", "f7")) {
            // Toggling an off feature on only marks it enabled: /ssp heatmap still refuses until
            // the next reload loads it.
            assertPrinted(server.run("/ssp reload", "/ssp toggle heatmap", "/ssp heatmap"), PREFIX + "§7Feature §eheatmap §7has been §aenabled§7.", PREFIX + "§cHeatmap is not enabled.");
            // The second reload loads heatmap, so its subcommand answers and the features list
            // shows it on.
            String out = server.run("/ssp reload", "/ssp heatmap", "/ssp features");
            assertPrinted(out, PREFIX + "§aConfiguration and features reloaded successfully.", "Feature loaded: heatmap", " §8- §aheatmap");
            // The loaded heatmap must answer itself, so the not-enabled reply may not appear
            // anywhere in this output.
            assertFalse(out.contains("Heatmap is not enabled."), out);
            // Toggling off unloads at once, so the next /ssp heatmap already refuses. A missing
            // and an unknown feature name follow.
            assertPrinted(server.run("/ssp toggle heatmap", "/ssp heatmap", "/ssp toggle", "/ssp toggle bogus"), PREFIX + "§7Feature §eheatmap §7has been §cdisabled§7.",
                    PREFIX + "§cHeatmap is not enabled.", PREFIX + "§cUsage: /ssp toggle <feature>", PREFIX + "§cInvalid feature name: bogus");
            var saved = YamlConfiguration.loadConfiguration(server.dir.resolve("plugins/ServerSwitchPro/config.yml").toFile());
            // The default of true makes this fail when the key is missing, not only when it holds
            // true.
            assertFalse(saved.getBoolean("features.heatmap.enabled", true));
        }
    }

    @Test
    void cleardataEmptiesTheFeaturesTableAndItsLoadedState() throws Exception {
        // Fresh tables, so the audit count awaited below is exactly 2.
        TestServer.dropTables("f7c");
        try (TestServer server = TestServer.start("database.tablename", "f7c", "proxy-check.bypass-ips", List.of("10.11.0.1"),
                "features.audit-logs.enabled", true, "features.anomaly-detection.enabled", true)) {
            // CdOut logs in from the address outside the bypass list and scores 2/100.
            assertPrinted(server.run("login CdIn 10.11.0.1", "login CdOut 10.11.0.2", "/ssp anomalies CdOut"), "§f2/100");
            // Waits until both logins are in the audit table, so the clear below has rows to
            // remove.
            TestServer.await(() -> "2".equals(TestServer.sql("SELECT COUNT(*) FROM f7c_audit")));
            // After each clear, the audit has nothing for CdIn and CdOut's score is back to 0.
            assertPrinted(server.run("/ssp cleardata audit-logs", "/ssp audit CdIn", "/ssp cleardata anomaly-detection", "/ssp anomalies CdOut"),
                    PREFIX + "§cClearing data for §baudit-logs§c... This cannot be undone!", PREFIX + "§cData cleared successfully.",
                    PREFIX + "§7No audit logs found for §bCdIn", "Anomaly Score for §bCdOut§7: §f0/100");
            // Adding the two counts checks both tables empty in one query.
            assertEquals("0", TestServer.sql("SELECT (SELECT COUNT(*) FROM f7c_audit) + (SELECT COUNT(*) FROM f7c_anomalies)"));
            // A feature that stores nothing, an unknown name, heatmap (not enabled on this server,
            // so nothing is cleared) and no argument.
            assertPrinted(server.run("/ssp cleardata switch-gui", "/ssp cleardata nonsense", "/ssp cleardata heatmap", "/ssp cleardata"),
                    PREFIX + "§cFeature §bswitch-gui§c stores no data.", PREFIX + "§cFeature §bnonsense§c stores no data.",
                    PREFIX + "§cNo data could be cleared for §bheatmap§c.", PREFIX + "§cUsage: /ssp cleardata <feature>");
        }
    }

    /** A failed attempt is only in memory until the module saves it when the plug-in is disabled. */
    @Test
    void anomaliesShowAPlayersScoreAndTodaysTopWhichShutdownSaves() throws Exception {
        TestServer.dropTables("f7a");
        // Both servers get the same settings, and the tables are not dropped in between, so the
        // second server reads what the first left.
        Object[] config = {"database.tablename", "f7a", "features.anomaly-detection.enabled", true};
        try (TestServer server = TestServer.start(config)) {
            // The score is there right after the login, but today's top is still empty because
            // nothing is saved yet.
            assertPrinted(server.run("login AnX 10.12.0.1", "/ssp anomalies AnX", "/ssp anomalies top", "/ssp anomalies"),
                    PREFIX + "§7Anomaly Score for §bAnX§7: §f2/100", "  §aLow Risk", PREFIX + "§cNo anomalies detected today.",
                    PREFIX + "§cUsage: /ssp anomalies <player|top> [count]");
        }
        // On the second server the top lists AnX from what the first saved at shutdown, and the
        // score is the same 2/100.
        try (TestServer server = TestServer.start(config)) {
            assertPrinted(server.run("/ssp anomalies top 5", "/ssp anomalies AnX"), PREFIX + "§7Top 5 Anomalies (Today):", "  §bAnX§7: §62/100",
                    "Anomaly Score for §bAnX§7: §f2/100");
        }
    }

    @Test
    void subcommandsOfFeaturesThatAreOffSaySo() throws Exception {
        // Nothing is enabled here, so each subcommand gets its module's not-enabled reply.
        try (TestServer server = TestServer.start()) {
            assertPrinted(server.run("/ssp audit x", "/ssp stats all", "/ssp anomalies top", "/ssp ratelimit x", "/ssp capacity all", "/ssp capacity register a 1",
                            "/ssp broadcasts", "/ssp broadcasts enable x", "/ssp maintenance on lobby", "/ssp profile save x", "/ssp replay x", "/ssp heatmap", "/ssp popular"),
                    "§cAudit Log Module not enabled.", "§cStatistics Module not enabled.", "§cAnomaly Detection Module not enabled.", "§cRate Limiter Module not enabled.",
                    "§cCapacity Management Module not enabled.", "§cBroadcast Module not enabled.", "§cMaintenance mode is not enabled.",
                    "§cConfig profiles are not enabled.", "§cAudit replay is not enabled.", "§cHeatmap is not enabled.", "§cPopularity ranking is not enabled.");
        }
    }

    @Test
    void serverMenuClickRequestsTheSwitchAndPartiesFormAndBothRefuseConsoleAndAFeatureThatIsOff() throws Exception {
        // 57 groups fill the largest menu's 54 slots; a click requests the key, not the display name
        List<Object> config = new ArrayList<>(List.of("proxy-check.enabled", false, "features.switch-gui.enabled", true, "features.party-sync.enabled", true,
                "server-groups.lobby.display-name", "The Lobby", "server-groups.survival.priority", 2, "messages.redirected", "§bSwitch to %server%."));
        // These 55 groups plus lobby and survival make 57, more than the 54 slots.
        for (int i = 0; i < 55; i++) {
            // Each generated group gets priority 1, while survival has 2 and follows lobby in the
            // menu.
            config.addAll(List.of("server-groups.g" + i + ".priority", 1));
        }
        try (TestServer server = TestServer.start(config.toArray())) {
            // Slot 0 shows lobby by its display name and slot 53 holding g51 is the last slot.
            // Clicking slot 0 closes the inventory, sends the redirect with the key lobby and
            // cancels the click. Console gets the players-only reply.
            assertPrinted(server.run("login GuiP 10.13.0.1", "as GuiP /servergui", "click GuiP 0", "/servergui", "/party list"),
                    "[GuiP opened §8Server Switch] 0=§bThe Lobby 1=§bsurvival 2=§bg0", " 53=§bg51\n", "[GuiP closed the inventory]", "[to GuiP] §bSwitch to lobby.",
                    "[click] GuiP slot 0 cancelled", "[to console] §cPlayers only.");
            // Create, invite Mate, who never logged in, then list both names. A bare /party gets
            // the help line, and invite without a name gets the usage.
            assertPrinted(server.run("as GuiP /party create", "as GuiP /party invite Mate", "as GuiP /party list", "as GuiP /party", "as GuiP /party invite"),
                    "[to GuiP] §aParty created.", "[to GuiP] §aInvited Mate.", "[to GuiP] §eParty: §fGuiP, Mate",
                    "[to GuiP] §e/party <create|invite|list> [player]", "[to GuiP] §cUsage: /party invite <player>");
            // After both features are toggled off from the console, the player's two commands get
            // the disabled replies.
            assertPrinted(server.run("/ssp toggle switch-gui", "/ssp toggle party-sync", "as GuiP /servergui", "as GuiP /party list"),
                    "[to GuiP] §cSwitch GUI is disabled.", "[to GuiP] §cParty sync is disabled.");
        }
    }
}
