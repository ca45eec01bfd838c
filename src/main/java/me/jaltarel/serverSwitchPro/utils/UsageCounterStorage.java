package me.jaltarel.serverSwitchPro.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;

import me.jaltarel.serverSwitchPro.Main;

/**
 * Keeps the free version's daily usage counter in the plugin's data folder, so it survives a restart.
 * The file holds one line: "<date> <count>".
 */
public class UsageCounterStorage {
    private final File file;
    private final Main plugin;

    public UsageCounterStorage(Main plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "usage-counter.txt");
    }

    /**
     * @return the stored count and its date, or 0 and today when nothing is stored
     */
    public LoadedCounter load() {
        try {
            if (file.exists()) {
                String[] parts = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim().split(" ");
                return new LoadedCounter(Integer.parseInt(parts[1]), LocalDate.parse(parts[0]));
            }
        } catch (IOException | RuntimeException e) {
            plugin.getLogger().warning("Could not read usage counter: " + e.getMessage());
        }
        return new LoadedCounter(0, LocalDate.now());
    }

    public void save(int value, LocalDate date) {
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), (date + " " + value).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save usage counter: " + e.getMessage());
        }
    }

    public static final class LoadedCounter {
        private final int value;
        private final LocalDate date;

        LoadedCounter(int value, LocalDate date) {
            this.value = value;
            this.date = date;
        }

        public int getValue() {
            return value;
        }

        public LocalDate getDate() {
            return date;
        }
    }
}
