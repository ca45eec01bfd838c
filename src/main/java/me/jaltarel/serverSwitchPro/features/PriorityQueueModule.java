package me.jaltarel.serverSwitchPro.features;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;

import me.jaltarel.serverSwitchPro.Main;
import me.jaltarel.serverSwitchPro.utils.DatabaseHelper;

/**
 * Priority Queue Module for ServerSwitch Pro
 * Manages a player queue in which premium players are served before others.
 */
public class PriorityQueueModule implements FeatureModule {

    private final Main plugin;
    private final DatabaseHelper dbHelper;
    private final PriorityQueue<QueuedPlayer> queue;
    private boolean enablePriorityQueue;
    private String tableName;
    private CompletableFuture<Void> lastWrite = CompletableFuture.completedFuture(null);

    /**
     * Ordering is premium first, then earliest queueTime. For example, a premium player queued at
     * t=5000 is served before a regular player queued at t=1000.
     */
    static class QueuedPlayer implements Comparable<QueuedPlayer> {
        /** Last queueTime handed out, so players queued in the same millisecond keep their order. */
        private static final AtomicLong LAST_TIME = new AtomicLong();
        String playerName;
        long queueTime;
        boolean isPremium;
        int priority;

        QueuedPlayer(String name, boolean premium) {
            this.playerName = name;
            this.isPremium = premium;
            this.queueTime = LAST_TIME.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis()));
            // Premium gets 0 and everyone else gets 1. compareTo sorts lower values first.
            this.priority = premium ? 0 : 1;
        }

        @Override
        public int compareTo(QueuedPlayer other) {
            // Lower priority number = higher priority
            if (this.priority != other.priority) {
                return Integer.compare(this.priority, other.priority);
            }
            // Same priority: FIFO order
            return Long.compare(this.queueTime, other.queueTime);
        }
    }

    public PriorityQueueModule(Main plugin) {
        this.plugin = plugin;
        this.dbHelper = new DatabaseHelper(plugin);
        this.queue = new PriorityQueue<>();
    }

    @Override
    public void initialize() {
        // With the defaults this yields the table "server_switches_queue".
        this.tableName = plugin.getConfig().getString("database.tablename", "server_switches") + "_queue";
        // FeatureManager initializes this module only when the flag is true, so enqueue accepts
        // players only after initialize().
        this.enablePriorityQueue = plugin.getConfig().getBoolean("features.priority-queue.enabled", false);

        createQueueTable();
        // The queue fills from stored rows before any enqueue call, so rows written earlier are
        // loaded again on start.
        loadQueueFromDatabase();

        plugin.getLogger().info("Priority Queue System initialized");
    }

    @Override
    public void disable() {
        // Waits for the pending writes and this save. It deletes every stored row and then inserts
        // one row per queued player, in serving order.
        write(this::saveQueueToDatabase).join();
        queue.clear();
    }

    @Override
    public String getName() {
        return "Priority Queue";
    }

    private void createQueueTable() {
        String sql = "CREATE TABLE IF NOT EXISTS `" + tableName + "` (" +
                "`id` INT AUTO_INCREMENT PRIMARY KEY, " +
                "`player_name` VARCHAR(16), " +
                "`is_premium` BOOLEAN DEFAULT FALSE, " +
                "`queue_time` TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                "INDEX (`player_name`), " +
                "INDEX (`queue_time`)" +
                ")";

        dbHelper.createTableIfNotExists(sql);
    }

    private void loadQueueFromDatabase() {
        try {
            // Each reloaded entry gets a new queueTime at load. Reading oldest first lets those
            // new times follow the stored order.
            String sql = "SELECT player_name, is_premium FROM `" + tableName + "` ORDER BY queue_time, id";
            List<Map<String, Object>> results = dbHelper.executeQueryToList(sql);

            for (Map<String, Object> row : results) {
                String playerName = (String) row.get("player_name");
                // A BOOLEAN column comes back as a number, so any value above 0 means premium.
                boolean isPremium = ((Number) row.get("is_premium")).intValue() > 0;
                queue.offer(new QueuedPlayer(playerName, isPremium));
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to load queue from database: " + e.getMessage());
        }
    }

    private void saveQueueToDatabase() {
        // Clear old queue
        String deleteSql = "DELETE FROM `" + tableName + "`";
        dbHelper.executeUpdate(deleteSql);

        // Save current queue in serving order, so the ids keep that order for the next load
        for (QueuedPlayer player : inQueueOrder()) {
            String sql = "INSERT INTO `" + tableName + "` (player_name, is_premium) VALUES (?, ?)";
            dbHelper.executeUpdate(sql, player.playerName, player.isPremium);
        }
    }

    /**
     * Runs the database writes off the calling thread one after another, in call order, so a
     * dequeue's delete never overtakes the enqueue's insert.
     */
    private synchronized CompletableFuture<Void> write(Runnable sql) {
        return lastWrite = lastWrite.thenRunAsync(sql);
    }

    private void savePlayerToDatabase(QueuedPlayer player) {
        // The insert runs later, so the in-memory queue is updated before the row exists.
        write(() -> {
            String sql = "INSERT INTO `" + tableName + "` (player_name, is_premium) VALUES (?, ?)";
            dbHelper.executeUpdate(sql, player.playerName, player.isPremium);
        });
    }

    private void removePlayerFromDatabase(String playerName) {
        write(() -> {
            // Deletes every stored row with this name, not just one entry.
            String sql = "DELETE FROM `" + tableName + "` WHERE player_name = ?";
            dbHelper.executeUpdate(sql, playerName);
        });
    }

    /**
     * Snapshot of the queue in serving order; iterating a PriorityQueue
     * directly does not follow priority order.
     */
    private List<QueuedPlayer> inQueueOrder() {
        List<QueuedPlayer> ordered = new ArrayList<>(queue);
        Collections.sort(ordered);
        return ordered;
    }

    /**
     * Add a player to the priority queue.
     *
     * @param playerName the name of the player
     * @param isPremium whether the player is a premium user
     */
    public void enqueue(String playerName, boolean isPremium) {
        if (!enablePriorityQueue) {
            return;
        }

        QueuedPlayer queuedPlayer = new QueuedPlayer(playerName, isPremium);
        queue.offer(queuedPlayer);
        savePlayerToDatabase(queuedPlayer);
    }

    /**
     * Remove and return the next player from the queue.
     *
     * @return the name of the next player or null
     */
    public String dequeue() {
        // An empty queue returns null, as does a disabled module whose queue never fills.
        if (queue.isEmpty()) {
            return null;
        }

        QueuedPlayer player = queue.poll();
        if (player != null) {
            removePlayerFromDatabase(player.playerName);
            return player.playerName;
        }
        return null;
    }

    /**
     * Get the next player in the queue without removing.
     * 
     * @return the name of the next player or null
     */
    public String peek() {
        if (queue.isEmpty()) {
            return null;
        }

        QueuedPlayer player = queue.peek();
        return player != null ? player.playerName : null;
    }

    /**
     * Remove a specific player from the queue.
     *
     * @param playerName the name of the player
     * @return true if the player was removed
     */
    public boolean remove(String playerName) {
        // Names match case-insensitively, and all entries with the name are removed. The database
        // delete compares names using the column's collation.
        boolean removed = queue.removeIf(p -> p.playerName.equalsIgnoreCase(playerName));
        if (removed) {
            removePlayerFromDatabase(playerName);
        }
        return removed;
    }

    /**
     * Get the current size of the queue.
     * 
     * @return the queue size
     */
    public int getQueueSize() {
        return queue.size();
    }

    /**
     * Get the position of a player in the queue.
     *
     * @param playerName the name of the player
     * @return the position or -1 if not found
     */
    public int getPosition(String playerName) {
        // Positions are 1-based in serving order. The method returns -1 when no entry matches.
        int position = 1;
        for (QueuedPlayer player : inQueueOrder()) {
            if (player.playerName.equalsIgnoreCase(playerName)) {
                return position;
            }
            position++;
        }
        return -1;
    }

    /**
     * Get the number of premium players in the queue.
     * 
     * @return the count of premium players
     */
    public int getPremiumCount() {
        return (int) queue.stream().filter(p -> p.isPremium).count();
    }

    public long getEstimatedWaitTime(String playerName) {
        long switches = 0;
        // Counts the entries ahead of the player. For example, third in line means 2 ahead, which
        // gives 4000 ms. A name not in the queue counts every entry, which gives the full queue
        // size times 2000.
        for (QueuedPlayer p : inQueueOrder()) {
            if (p.playerName.equalsIgnoreCase(playerName)) {
                break;
            }
            switches++;
        }
        return switches * 2000; // 2 seconds per switch estimate
    }

    /**
     * Get information about all players currently in the queue.
     * 
     * @return a list of player information maps
     */
    public List<Map<String, Object>> getAllQueuedPlayers() {
        List<Map<String, Object>> players = new ArrayList<>();
        int position = 1;

        // Each row calls getEstimatedWaitTime, which sorts the queue again, so this does one sort
        // per queued player.
        for (QueuedPlayer player : inQueueOrder()) {
            Map<String, Object> info = new HashMap<>();
            info.put("position", position++);
            info.put("player", player.playerName);
            info.put("premium", player.isPremium);
            info.put("queue_time", new Date(player.queueTime));
            info.put("estimated_wait_ms", getEstimatedWaitTime(player.playerName));
            players.add(info);
        }

        return players;
    }
}
