/*
 * Shared static helpers for the feature modules: config reads under a per-feature section, async
 * scheduling, staff broadcasts, a weekly time-window check, table names and a small expiring
 * cache. Each config helper builds its path as "features.<slug>.<key>", so cfgInt(plugin,
 * "heatmap", "size", 5) reads features.heatmap.size and returns 5 when that key is absent. The
 * schedule check reads two lists from that same section.
 */
package me.jaltarel.serverSwitchPro.features.v21;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.jaltarel.serverSwitchPro.Main;
import me.jaltarel.serverSwitchPro.utils.DatabaseHelper;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class V21FeatureSupport {
    private V21FeatureSupport() {
    }

    public static String cfg(Main plugin, String slug, String key, String def) {
        return plugin.getConfig().getString("features." + slug + "." + key, def);
    }

    public static boolean cfgBool(Main plugin, String slug, String key, boolean def) {
        return plugin.getConfig().getBoolean("features." + slug + "." + key, def);
    }

    public static int cfgInt(Main plugin, String slug, String key, int def) {
        return plugin.getConfig().getInt("features." + slug + "." + key, def);
    }

    public static double cfgDouble(Main plugin, String slug, String key, double def) {
        return plugin.getConfig().getDouble("features." + slug + "." + key, def);
    }

    /**
     * Bukkit returns an empty list rather than null when the key is missing, and callers such as
     * isWithinSchedule rely on that.
     */
    public static List<String> cfgList(Main plugin, String slug, String key) {
        return plugin.getConfig().getStringList("features." + slug + "." + key);
    }

    public static void runAsync(Main plugin, Runnable task) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
    }

    /**
     * Permission and prefix are read from config on every call, so config changes apply to the
     * next message without a restart.
     */
    public static void notifyStaff(Main plugin, String message) {
        String perm = plugin.getConfig().getString("permissions.notify", "serverswitch.notify");
        String prefix = plugin.getConfig().getString("messages.prefix", "§8[§bServerSwitch§8] ");
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.hasPermission(perm)) {
                player.sendMessage(prefix + message);
            }
        }
    }

    /**
     * An empty open-times list means always open and skips the day filter entirely. Day names are
     * matched case-insensitively against DayOfWeek names such as "MONDAY".
     */
    public static boolean isWithinSchedule(Main plugin, String slug) {
        List<String> times = cfgList(plugin, slug, "open-times");
        List<String> days = cfgList(plugin, slug, "allowed-days");
        if (times.isEmpty()) {
            return true;
        }
        java.time.LocalDateTime now = java.time.LocalDateTime.now();
        if (!days.isEmpty()) {
            String today = now.getDayOfWeek().name();
            if (!days.stream().anyMatch(d -> d.equalsIgnoreCase(today))) {
                return false;
            }
        }
        java.time.LocalTime current = now.toLocalTime();
        // Each entry must be "HH:mm-HH:mm". An entry that does not split into exactly two parts is
        // skipped, while a part that is not valid HH:mm makes LocalTime.parse throw out of this
        // method.
        for (String range : times) {
            String[] parts = range.split("-");
            if (parts.length != 2) {
                continue;
            }
            java.time.LocalTime start = java.time.LocalTime.parse(parts[0].trim(),
                    java.time.format.DateTimeFormatter.ofPattern("HH:mm"));
            java.time.LocalTime end = java.time.LocalTime.parse(parts[1].trim(),
                    java.time.format.DateTimeFormatter.ofPattern("HH:mm"));
            // Both ends are inclusive, so "09:00-17:30" matches at 17:30:00 exactly. A range such
            // as "22:00-02:00" can never match, because no time is both at or after 22:00 and at
            // or before 02:00.
            if (!current.isBefore(start) && !current.isAfter(end)) {
                return true;
            }
        }
        return false;
    }

    /**
     * With the default base, table(plugin, "heatmap") gives "server_switches_heatmap".
     */
    public static String table(Main plugin, String suffix) {
        String base = plugin.getConfig().getString("database.tablename", "server_switches");
        return base + "_" + suffix;
    }

    /**
     * Any exception is discarded, so the caller gets no sign of whether the table exists
     * afterwards.
     */
    public static void ensureTable(DatabaseHelper db, String sql) {
        try {
            db.createTableIfNotExists(sql);
        } catch (Exception ignored) {
        }
    }

    /**
     * Expiry is checked lazily on read; entries nobody reads again stay in the map until clear()
     * is called.
     */
    public static final class TimedCache<K, V> {
        private final long ttlMs;
        private final Map<K, Entry<V>> map = new ConcurrentHashMap<>();

        public TimedCache(long ttlMs) {
            this.ttlMs = ttlMs;
        }

        /**
         * Returns null both for a missing key and for an expired one, and removes the key in
         * either case. With ttlMs 60000 and a put at time t, get still returns the value at
         * exactly t+60000 and drops it after that.
         */
        public V get(K key) {
            Entry<V> entry = map.get(key);
            if (entry != null && entry.expiresAt >= System.currentTimeMillis()) {
                return entry.value;
            }
            map.remove(key);
            return null;
        }

        public void put(K key, V value) {
            map.put(key, new Entry<>(value, System.currentTimeMillis() + ttlMs));
        }

        public void clear() {
            map.clear();
        }

        private static final class Entry<V> {
            private final V value;
            private final long expiresAt;

            private Entry(V value, long expiresAt) {
                this.value = value;
                this.expiresAt = expiresAt;
            }
        }
    }
}
