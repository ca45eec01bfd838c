/*
 * Each test starts a server with one configuration feature on and checks config.yml as the plug-in
 * saved it on disk. Remote flags come from a local Receiver that answers with fixed JSON,
 * migration runs while the plug-in loads, and profiles are saved and loaded with /ssp profile.
 * saved re-reads the file on every call, so writes the plug-in makes later are seen.
 */
package me.jaltarel.serverSwitchPro.features;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import me.jaltarel.serverSwitchPro.TestServer;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** Job 11: remote feature flags, config migration and config profiles, each writing config.yml. */
class ConfigJobsTest {

    /**
     * A new copy is loaded on each call, so the result follows the plug-in's latest save.
     */
    private static YamlConfiguration saved(TestServer server) {
        return YamlConfiguration.loadConfiguration(server.dir.resolve("plugins/ServerSwitchPro/config.yml").toFile());
    }

    @Test
    void remoteFlagsFromTheReceiverAreWrittenForKnownFeaturesOnly() throws Exception {
        try (Receiver flags = new Receiver()) {
            // cooldown starts enabled in the overrides and the reply turns it off; no-such-feature
            // names no known feature and must not be written.
            flags.reply = "{\"heatmap\": true, \"no-such-feature\": true, \"cooldown\": false}";
            // A poll interval of one second keeps the waits below short.
            try (TestServer server = TestServer.start("features.remote-feature-flags.enabled", true, "features.cooldown.enabled", true,
                    "features.remote-feature-flags.url", flags.url("/flags"), "features.remote-feature-flags.poll-interval-seconds", 1)) {
                flags.await("/flags");
                // The flags are saved in the background, so the file is polled until heatmap is on
                // before the other two keys are checked.
                TestServer.await(() -> saved(server).getBoolean("features.heatmap.enabled"));
                assertFalse(saved(server).getBoolean("features.cooldown.enabled"));
                assertFalse(saved(server).contains("features.no-such-feature"));
            }
        }
    }

    @Test
    void oldConfigVersionIsMigratedAndSaved() throws Exception {
        try (TestServer server = TestServer.start("config-version", "1.2.0", "features.config-migration.enabled", true)) {
            // Both lines are expected in the startup output, since migration runs while the
            // plug-in loads.
            assertTrue(server.output().contains("Migrating configuration from 1.2.0 to 2.1.0"), server.output());
            assertTrue(server.output().contains("Configuration migration completed (2.1.0)"), server.output());
            assertEquals("2.1.0", saved(server).getString("config-version"));
        }
    }

    @Test
    void profilesAreSavedAndLoadedWithTheCommand() throws Exception {
        try (TestServer server = TestServer.start("features.config-profiles.enabled", true)) {
            assertTrue(server.run("/ssp profile save base").contains("Profile operation successful."));
            File base = server.dir.resolve("plugins/ServerSwitchPro/profiles/base.yml").toFile();
            assertEquals("lobby", YamlConfiguration.loadConfiguration(base).getString("server.servername"));
            Path eu = server.dir.resolve("plugins/ServerSwitchPro/profiles/eu.yml");
            // The eu profile sets a single key; loading it must change that key and leave the
            // rest, such as server.servername, as it was.
            Files.writeString(eu, "features:\n  cluster-mode:\n    cluster-id: eu1\n");
            assertTrue(server.run("/ssp profile load eu").contains("Profile operation successful."));
            assertEquals("eu1", saved(server).getString("features.cluster-mode.cluster-id"));
            assertEquals("lobby", saved(server).getString("server.servername"));
            assertTrue(server.run("/ssp profile load base").contains("Profile operation successful."));
            // base was saved before eu was loaded, so loading it brings the cluster id back to the
            // value it had then, "default".
            assertEquals("default", saved(server).getString("features.cluster-mode.cluster-id"));
            // A profile with no file behind it is reported as a failure.
            assertTrue(server.run("/ssp profile load missing").contains("Profile operation failed."));
        }
    }
}
