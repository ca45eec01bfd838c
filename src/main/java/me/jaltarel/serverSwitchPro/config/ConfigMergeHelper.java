package me.jaltarel.serverSwitchPro.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Helpers for merging missing keys from bundled defaults into external config files.
 *
 * <p>Adds configuration options that are missing from the external file,
 * without overwriting user-customized values.
 */
public final class ConfigMergeHelper {

    private ConfigMergeHelper() {
    }

    /**
     * Merges missing leaf keys from the bundled default Bukkit YAML into the external file.
     *
     * @param externalFile  The user's on-disk config file
     * @param defaultStream The bundled default config from the JAR
     * @param logger        Logger for reporting merged keys
     * @return true if any keys were added
     * @throws IOException on save failure
     */
    public static boolean mergeBukkitYaml(File externalFile, InputStream defaultStream, Logger logger)
            throws IOException {
        YamlConfiguration external = YamlConfiguration.loadConfiguration(externalFile);
        YamlConfiguration defaults = YamlConfiguration.loadConfiguration(
                new InputStreamReader(defaultStream, StandardCharsets.UTF_8));

        // The file is written only when something was added, so a complete config is never
        // re-saved.
        boolean modified = mergeBukkitKeys(external, defaults);

        if (modified) {
            external.save(externalFile);
            logger.info("Merged missing config keys into " + externalFile.getName());
        }
        return modified;
    }

    private static boolean mergeBukkitKeys(YamlConfiguration target, YamlConfiguration defaults) {
        boolean modified = false;
        // getKeys(true) returns every nested dotted path. Sections are skipped so only leaves are
        // copied and user-added keys in a section stay. Example: defaults a.b=1, a.c=2; file has
        // a.b=5; only a.c=2 is added.
        for (String key : defaults.getKeys(true)) {
            if (!defaults.isConfigurationSection(key) && !target.contains(key)) {
                target.set(key, defaults.get(key));
                modified = true;
            }
        }
        return modified;
    }

    /**
     * Merges missing top-level leaf keys from the bundled default BungeeCord YAML into the external file.
     *
     * @param externalFile  The user's on-disk config file
     * @param defaultStream The bundled default config from the JAR
     * @param logger        Logger for reporting merged keys
     * @return true if any keys were added
     * @throws IOException on save failure
     */
    public static boolean mergeBungeeYaml(File externalFile, InputStream defaultStream, Logger logger)
            throws IOException {
        ConfigurationProvider provider = ConfigurationProvider.getProvider(
                net.md_5.bungee.config.YamlConfiguration.class);

        Configuration external = provider.load(externalFile);
        Configuration defaults = provider.load(
                new InputStreamReader(defaultStream, StandardCharsets.UTF_8));

        boolean modified = mergeBungeeKeys(external, defaults);

        if (modified) {
            // The file is saved only when a key was added.
            provider.save(external, externalFile);
            logger.info("Merged missing config keys into " + externalFile.getName());
        }
        return modified;
    }

    private static boolean mergeBungeeKeys(Configuration target, Configuration defaults) {
        boolean modified = false;
        // Bungee getKeys() lists top-level keys only. A missing key inside a section is never
        // added, and neither is a whole missing section. Example: defaults x=1 and s.y=2, empty
        // file; only x is added.
        for (String key : defaults.getKeys()) {
            Object value = defaults.get(key);
            if (value instanceof Configuration) {
                continue; // Nested sections are skipped
            }
            if (!target.contains(key)) {
                target.set(key, value);
                modified = true;
            }
        }
        return modified;
    }
}
