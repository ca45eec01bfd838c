/*
 * Enables the plug-in against the test database, then checks the load messages, the feature count,
 * the API instance and the saved config. A second test starts with the unchanged bundled server
 * name and expects validation to fail, leaving the plug-in disabled.
 */
package me.jaltarel.serverSwitchPro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import me.jaltarel.api.ServerSwitchProAPI;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** Job 1: the plug-in enabled from plugin.yml on MariaDB, and its refusal of the bundled server name. */
class EnableTest {

    @Test
    void enablesWithTheFeaturesConfigTurnsOnItsCommandAndTheApi() throws Exception {
        // messages.joinMessage is given null, and afterwards the saved config.yml is expected to
        // hold the default join message again.
        try (TestServer server = TestServer.start("features.statistics.enabled", true, "features.heatmap.enabled", true, "messages.joinMessage", null)) {
            TestServer.assertPrinted(server.output(), "Feature loaded: statistics", "Feature loaded: heatmap", "Running in Free mode.");
            // 2/47 matches the two features enabled in this start.
            TestServer.assertPrinted(server.run("/serverswitch status"), " §7Active Features: §b2/47");
            assertTrue(ServerSwitchProAPI.getInstance().isEnabled());
            var saved = YamlConfiguration.loadConfiguration(server.dir.resolve("plugins/ServerSwitchPro/config.yml").toFile());
            assertEquals("§e{player} joined", saved.getString("messages.joinMessage"));
        }
    }

    @Test
    void refusesToStartWithTheBundledServerName() throws Exception {
        try (TestServer server = TestServer.start("server.servername", "SETITHERE!")) {
            // The failure is logged at SEVERE, and the plugin manager then reports the plug-in as
            // not enabled.
            TestServer.assertPrinted(server.output(), "[SEVERE] [ServerSwitchPro] Server name is not configured!", "Configuration validation failed!");
            assertFalse(Bukkit.getPluginManager().getPlugin("ServerSwitchPro").isEnabled());
        }
    }
}
