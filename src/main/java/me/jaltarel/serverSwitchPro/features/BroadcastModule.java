/*
 * Keeps a list of timed chat announcements, loads it from a database table at startup and sends
 * each entry to every online player when its daily window, weekday filter and repeat interval
 * allow. initialize() must run first: it derives the table name from config, creates the table,
 * fills the list and only then starts an async timer that checks every entry every 60 ticks. The
 * public setters change the shared BroadcastInfo objects in place and write them back on
 * short-lived threads. disable() writes all entries on the calling thread before clearing the list
 * and stopping the timer.
 */
package me.jaltarel.serverSwitchPro.features;

import java.sql.Time;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import me.jaltarel.serverSwitchPro.Main;
import me.jaltarel.serverSwitchPro.utils.DatabaseHelper;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Scheduled broadcasts system
 */
public class BroadcastModule implements FeatureModule {
    /**
     * Mutable state of one announcement; the scheduler thread and callers of the setters read and
     * write the same instance, and daysOfWeek has no column in the table, so it lives only in
     * memory.
     */
    public static class BroadcastInfo {
        public String id;
        public String message;
        public LocalTime startTime;
        public LocalTime endTime;
        public int intervalMinutes;
        /**
         * Empty means every day; shouldBroadcast filters by weekday only when at least one day is
         * listed.
         */
        public List<DayOfWeek> daysOfWeek;
        public boolean active;
        /**
         * Epoch millis of the last send; 0 makes the first interval check pass at once, since the
         * current time minus 0 exceeds any interval.
         */
        public long lastBroadcast;

        public BroadcastInfo(String id, String message) {
            this.id = id;
            this.message = message;
            this.daysOfWeek = new ArrayList<>();
            this.active = true;
            this.lastBroadcast = 0;
            this.startTime = LocalTime.of(0, 0);
            // With the default window 00:00–23:59, any time past 23:59:00 is after endTime, so
            // nothing is sent in the day's last minute.
            this.endTime = LocalTime.of(23, 59);
            this.intervalMinutes = 10;
        }

        public boolean shouldBroadcast() {
            if (!active) return false;
            
            LocalTime now = LocalTime.now();
            DayOfWeek today = LocalDate.now().getDayOfWeek();
            
            // Both ends are inclusive: at exactly startTime or endTime the check passes. The
            // window cannot wrap past midnight; with start 22:00 and end 02:00 no time is both not
            // before 22:00 and not after 02:00, so the entry never fires.
            if (now.isBefore(startTime) || now.isAfter(endTime)) return false;
            if (!daysOfWeek.isEmpty() && !daysOfWeek.contains(today)) return false;
            
            long timeSinceLastBroadcast = System.currentTimeMillis() - lastBroadcast;
            // intervalMinutes * 60 is int math, then * 1000L widens to long; the default 10
            // minutes gives 600,000 ms, and an interval of 0 passes at every check.
            return timeSinceLastBroadcast >= (intervalMinutes * 60 * 1000L);
        }
    }

    private final Main plugin;
    private final DatabaseHelper dbHelper;
    private final List<BroadcastInfo> broadcasts;
    private boolean enableBroadcasts;
    private String tableName;
    private BukkitTask schedulerTask;

    public BroadcastModule(Main plugin) {
        this.plugin = plugin;
        this.dbHelper = new DatabaseHelper(plugin);
        // The scheduler thread reads the list while other threads add and remove broadcasts.
        this.broadcasts = new CopyOnWriteArrayList<>();
    }

    @Override
    public void initialize() {
        // The table name is the configured base name plus a fixed suffix, so this module's table
        // sits beside the main table.
        this.tableName = plugin.getConfig().getString("database.tablename", "server_switches") + "_broadcasts";
        this.enableBroadcasts = plugin.getConfig().getBoolean("features.broadcasts.enabled", false);
        
        // The table must exist before loadBroadcasts queries it, and the list must be filled
        // before the timer starts so the first check sees the stored entries.
        createBroadcastTable();
        loadBroadcasts();
        startBroadcastScheduler();
        
        plugin.getLogger().info("Broadcast Module initialized with " + broadcasts.size() + " broadcasts");
    }

    @Override
    public void disable() {
        // Writes before clear(); in the opposite order the loop would find an empty list and store
        // nothing.
        saveBroadcastsToDatabase();
        broadcasts.clear();
        // A later initialize() starts a new timer, so this one stops here.
        schedulerTask.cancel();
    }

    @Override
    public String getName() {
        return "Broadcast System";
    }

    private void createBroadcastTable() {
        String sql = "CREATE TABLE IF NOT EXISTS `" + tableName + "` (" +
            "`id` VARCHAR(50) PRIMARY KEY, " +
            "`message` TEXT, " +
            "`start_time` TIME, " +
            "`end_time` TIME, " +
            "`interval_minutes` INT DEFAULT 10, " +
            "`active` BOOLEAN DEFAULT TRUE, " +
            "`last_broadcast` TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
            "`created_at` TIMESTAMP DEFAULT CURRENT_TIMESTAMP" +
            ")";
        
        dbHelper.createTableIfNotExists(sql);
    }

    private void loadBroadcasts() {
        try {
            String sql = "SELECT * FROM `" + tableName + "`";
            List<Map<String, Object>> results = dbHelper.executeQueryToList(sql);
            
            for (Map<String, Object> row : results) {
                String id = (String) row.get("id");
                String message = (String) row.get("message");
                BroadcastInfo bc = new BroadcastInfo(id, message);
                // The active flag arrives as a number and any value above 0 counts as on;
                // getOrDefault supplies 1 only when the row has no such key.
                bc.active = ((Number) row.getOrDefault("active", 1)).intValue() > 0;
                bc.intervalMinutes = ((Number) row.getOrDefault("interval_minutes", 10)).intValue();
                
                Object startTime = row.get("start_time");
                Object endTime = row.get("end_time");
                
                // TIME columns arrive as java.sql.Time and become LocalTime; a null column keeps
                // the constructor's 00:00 or 23:59.
                if (startTime != null) bc.startTime = ((java.sql.Time) startTime).toLocalTime();
                if (endTime != null) bc.endTime = ((java.sql.Time) endTime).toLocalTime();
                
                broadcasts.add(bc);
            }
        } catch (Exception e) {
            // Any failure ends the loop, but rows added before the failing one stay in the list.
            plugin.getLogger().warning("Failed to load broadcasts from database: " + e.getMessage());
        }
    }

    private void saveBroadcastsToDatabase() {
        for (BroadcastInfo bc : broadcasts) {
            // Upsert on the id primary key: a new id inserts a row, an existing one has message,
            // window, interval and flag overwritten. Runs on the calling thread, one statement per
            // entry.
            String sql = "INSERT INTO `" + tableName + "` (id, message, start_time, end_time, " +
                "interval_minutes, active) VALUES (?, ?, ?, ?, ?, ?) " +
                "ON DUPLICATE KEY UPDATE message=VALUES(message), start_time=VALUES(start_time), " +
                "end_time=VALUES(end_time), interval_minutes=VALUES(interval_minutes), active=VALUES(active)";
            
            dbHelper.executeUpdate(sql, bc.id, bc.message, 
                java.sql.Time.valueOf(bc.startTime), java.sql.Time.valueOf(bc.endTime),
                bc.intervalMinutes, bc.active);
        }
    }

    private void saveBroadcastToDatabase(BroadcastInfo bc) {
        // Each save gets its own thread so the caller does not wait on the database; fields are
        // read when the thread runs, so it stores the values current at that moment.
        new Thread(() -> {
            String sql = "INSERT INTO `" + tableName + "` (id, message, start_time, end_time, " +
                "interval_minutes, active) VALUES (?, ?, ?, ?, ?, ?) " +
                "ON DUPLICATE KEY UPDATE message=VALUES(message), start_time=VALUES(start_time), " +
                "end_time=VALUES(end_time), interval_minutes=VALUES(interval_minutes), active=VALUES(active)";
            
            dbHelper.executeUpdate(sql, bc.id, bc.message,
                java.sql.Time.valueOf(bc.startTime), java.sql.Time.valueOf(bc.endTime),
                bc.intervalMinutes, bc.active);
        }).start();
    }

    private void startBroadcastScheduler() {
        // Checks start at once (delay 0) and repeat every 60 ticks, about three seconds at the
        // normal 20 ticks per second, off the main server thread.
        schedulerTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            for (BroadcastInfo broadcast : broadcasts) {
                if (broadcast.shouldBroadcast()) {
                    executeBroadcast(broadcast);
                }
            }
        }, 0L, 60L); // Check every 60 ticks
    }

    private void executeBroadcast(BroadcastInfo broadcast) {
        // Message sending is handed to the main thread with runTask, where Bukkit expects player
        // access.
        Bukkit.getScheduler().runTask(plugin, () -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                player.sendMessage(broadcast.message);
            }
        });
        
        // Stamped on the scheduler thread right after queuing, so the next check 60 ticks later
        // sees a fresh time and does not queue the same message again.
        broadcast.lastBroadcast = System.currentTimeMillis();
        plugin.getLogger().info("Broadcast sent: " + broadcast.id);
    }

    public void createBroadcast(String id, String message) {
        BroadcastInfo bc = new BroadcastInfo(id, message);
        broadcasts.add(bc);
        saveBroadcastToDatabase(bc);
    }

    public BroadcastInfo getBroadcast(String id) {
        // Matches ids ignoring case and returns the first match in list order, or null when none
        // matches.
        return broadcasts.stream()
            .filter(b -> b.id.equalsIgnoreCase(id))
            .findFirst()
            .orElse(null);
    }

    public boolean removeBroadcast(String id) {
        // removeIf drops every entry whose id matches ignoring case; the DELETE runs on its own
        // thread only when something was removed, using the id exactly as passed in.
        boolean removed = broadcasts.removeIf(b -> b.id.equalsIgnoreCase(id));
        if (removed) {
            new Thread(() -> {
                String sql = "DELETE FROM `" + tableName + "` WHERE id = ?";
                dbHelper.executeUpdate(sql, id);
            }).start();
        }
        return removed;
    }

    public List<BroadcastInfo> getAllBroadcasts() {
        // A new list holding the same BroadcastInfo objects: adding or removing on it leaves the
        // module's list alone, but changing an entry's fields changes the live broadcast.
        return new ArrayList<>(broadcasts);
    }

    public void setBroadcastTime(String id, LocalTime start, LocalTime end) {
        // Unknown ids are ignored; for a known one the new window applies from the next scheduler
        // check and is saved on a background thread.
        BroadcastInfo broadcast = getBroadcast(id);
        if (broadcast != null) {
            broadcast.startTime = start;
            broadcast.endTime = end;
            saveBroadcastToDatabase(broadcast);
        }
    }

    public void setBroadcastInterval(String id, int minutes) {
        BroadcastInfo broadcast = getBroadcast(id);
        if (broadcast != null) {
            // The value is stored as given; 0 lets the entry fire at every 60-tick check while
            // inside its window.
            broadcast.intervalMinutes = minutes;
            saveBroadcastToDatabase(broadcast);
        }
    }

    public void setBroadcastActive(String id, boolean active) {
        BroadcastInfo broadcast = getBroadcast(id);
        if (broadcast != null) {
            broadcast.active = active;
            saveBroadcastToDatabase(broadcast);
        }
    }
}
