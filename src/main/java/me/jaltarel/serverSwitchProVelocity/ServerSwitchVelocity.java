/*
 * Entry point that the Velocity proxy builds through injection, passing the proxy, its logger and
 * the plugin's data directory. On proxy initialize it makes sure config.yml exists, creating the
 * directory and copying the bundled velocityconfig.yml when the file is absent, parses it into a
 * SimpleYamlConfig, and only after that creates the feature manager and registers the event
 * listener, both of which are given this instance. On proxy shutdown the feature manager disables
 * its features; the getters hand out the config, logger and proxy.
 */
package me.jaltarel.serverSwitchProVelocity;

import com.google.inject.Inject;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import me.jaltarel.serverSwitchProVelocity.features.FeatureManagerVelocity;
import me.jaltarel.serverSwitchProVelocity.listeners.VelocityEventListener;

import org.slf4j.Logger;

/**
 * Velocity plug-in main class: loads config.yml from the data directory (written from the bundled
 * velocityconfig.yml when absent), loads the features and registers the listener.
 */
@Plugin(id = "serverswitchpro", name = "ServerSwitchPro", version = "2.1.0")
public class ServerSwitchVelocity {
    private final ProxyServer server;
    private final Logger logger;
    private final Path dataDirectory;
    /**
     * Null until onProxyInitialize has read the file, and stays null if that read fails.
     */
    private SimpleYamlConfig config;
    private FeatureManagerVelocity featureManager;

    @Inject
    public ServerSwitchVelocity(final ProxyServer server, final Logger logger, @DataDirectory final Path dataDirectory) {
        this.server = server;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
    }

    @Subscribe
    public void onProxyInitialize(final ProxyInitializeEvent event) {
        Path file = dataDirectory.resolve("config.yml");
        try {
            if (Files.notExists(file)) {
                Files.createDirectories(dataDirectory);
                try (InputStream in = getClass().getResourceAsStream("/velocityconfig.yml")) {
                    // Files.copy with no options refuses to overwrite, which holds here because it
                    // only runs when the file does not exist.
                    Files.copy(in, file);
                }
            }
            config = new SimpleYamlConfig(file);
        } catch (IOException e) {
            logger.error("Could not load " + file + "; ServerSwitchPro stays inactive", e);
            // Returning here leaves featureManager null, so no listener is registered, getConfig
            // returns null and onProxyShutdown skips the disable.
            return;
        }
        featureManager = new FeatureManagerVelocity(this, logger);
        server.getEventManager().register(this, new VelocityEventListener(this, featureManager, logger));
        logger.info("ServerSwitchPro enabled on Velocity");
    }

    @Subscribe
    public void onProxyShutdown(final ProxyShutdownEvent event) {
        // featureManager is null when initialization failed or never ran.
        if (featureManager != null) {
            featureManager.disableAllFeatures();
        }
    }

    public SimpleYamlConfig getConfig() {
        return config;
    }

    public Logger getLogger() {
        return logger;
    }

    public ProxyServer getServer() {
        return server;
    }
}
