/*
 * Tracks, per server name, a player limit and a running player count, and answers whether a server
 * is under a load threshold and which of several servers is least loaded. initialize() reads the
 * table name and threshold, creates the table, seeds entries from the server-groups config section
 * and then loads every database row, so a stored row replaces the config entry of the same name.
 * addPlayer and removePlayer change the in-memory count and write it back on a new thread per
 * call. disable() writes all entries on the calling thread and empties the map.
 */
package me.jaltarel.serverSwitchPro.features;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import me.jaltarel.serverSwitchPro.Main;
import me.jaltarel.serverSwitchPro.utils.DatabaseHelper;

/**
 * Capacity management for managing server capacity and load
 */
public class CapacityManagementModule implements FeatureModule {
    /**
     * Public mutable fields; the same instance is read by load checks and written by addPlayer,
     * removePlayer and the save threads.
     */
    public static class ServerCapacity {
        public String serverName;
        public int maxPlayers;
        public int currentPlayers;
        public long lastUpdate;

        public ServerCapacity(String name, int max) {
            this.serverName = name;
            this.maxPlayers = max;
            this.currentPlayers = 0;
            this.lastUpdate = System.currentTimeMillis();
        }

        public double getLoadPercentage() {
            // Multiplying by 100.0 makes the division floating point: 45 of 50 gives 90.0. With
            // maxPlayers 0 the result is Infinity, or NaN when the count is also 0.
            return (currentPlayers * 100.0) / maxPlayers;
        }
    }

    private final Main plugin;
    private final DatabaseHelper dbHelper;
    private final Map<String, ServerCapacity> serverCapacities;
    private boolean enableCapacityManagement;
    /**
     * Percent threshold, compared with a strict less-than in hasCapacity.
     */
    private double maxLoadPercentage;
    private String tableName;

    public CapacityManagementModule(Main plugin) {
        this.plugin = plugin;
        this.dbHelper = new DatabaseHelper(plugin);
        this.serverCapacities = new ConcurrentHashMap<>();
    }

    @Override
    public void initialize() {
        this.tableName = plugin.getConfig().getString("database.tablename", "server_switches") + "_capacity";
        this.enableCapacityManagement = plugin.getConfig().getBoolean("features.capacity-management.enabled", true);
        this.maxLoadPercentage = plugin.getConfig().getDouble("features.capacity-management.max-load-percent", 90);
        
        createCapacityTable();
        loadCapacitiesFromConfig();
        // The database load runs after the config pass and put replaces same-named entries, so
        // stored values win: config 100 with a stored 50 leaves 50 in memory, together with the
        // stored player count.
        loadCapacitiesFromDatabase();
        
        plugin.getLogger().info("Capacity Management initialized");
    }

    @Override
    public void disable() {
        // Writes before clear(), since after clearing the loop would have nothing to store.
        saveCapacitiesToDatabase();
        serverCapacities.clear();
    }

    @Override
    public String getName() {
        return "Capacity Management";
    }

    private void createCapacityTable() {
        // The UNIQUE KEY on server_name is what makes the ON DUPLICATE KEY UPDATE statements below
        // overwrite one row per server instead of adding another.
        String sql = "CREATE TABLE IF NOT EXISTS `" + tableName + "` (" +
            "`id` INT AUTO_INCREMENT PRIMARY KEY, " +
            "`server_name` VARCHAR(50), " +
            "`max_players` INT, " +
            "`current_players` INT DEFAULT 0, " +
            "`last_update` TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
            "INDEX (`server_name`), " +
            "UNIQUE KEY (`server_name`)" +
            ")";
        
        dbHelper.createTableIfNotExists(sql);
    }

    private void loadCapacitiesFromConfig() {
        // Try to load from server-groups config if it exists
        try {
            // getConfigurationSection returns null when the section is missing; the resulting
            // exception lands in the catch and is logged as optional. Servers without a
            // max-players key are skipped.
            Set<String> serverGroups = plugin.getConfig().getConfigurationSection("server-groups").getKeys(false);
            for (String serverName : serverGroups) {
                String configPath = "server-groups." + serverName + ".max-players";
                if (plugin.getConfig().contains(configPath)) {
                    int maxPlayers = plugin.getConfig().getInt(configPath, 50);
                    ServerCapacity capacity = new ServerCapacity(serverName, maxPlayers);
                    serverCapacities.put(serverName, capacity);
                    // Inserts only when no row exists, so a limit already stored for this server
                    // is not replaced by the config value.
                    registerServerInDatabase(serverName, maxPlayers);
                }
            }
            plugin.getLogger().info("Loaded " + serverCapacities.size() + " server capacities from config");
        } catch (Exception e) {
            plugin.getLogger().info("No server-groups found in config (optional)");
        }
    }
    
    private void registerServerInDatabase(String serverName, int maxPlayers) {
        try {
            // Check if capacity record exists
            String checkSql = "SELECT id FROM `" + tableName + "` WHERE server_name = ?";
            Map<String, Object> existing = dbHelper.executeQuerySingleRow(checkSql, serverName);
            
            // If not exists, create new record
            if (existing == null || existing.isEmpty()) {
                String sql = "INSERT INTO `" + tableName + "` (server_name, max_players, current_players) VALUES (?, ?, 0)";
                dbHelper.executeUpdate(sql, serverName, maxPlayers);
            }
        } catch (Exception e) {
            plugin.getLogger().info("Could not register server in database: " + e.getMessage());
        }
    }

    private void loadCapacitiesFromDatabase() {
        try {
            String sql = "SELECT server_name, max_players, current_players FROM `" + tableName + "`";
            List<Map<String, Object>> results = dbHelper.executeQueryToList(sql);
            
            for (Map<String, Object> row : results) {
                String serverName = (String) row.get("server_name");
                // Columns are read as Number and narrowed to int; a null value throws here, and
                // the catch ends the loop with earlier rows already in the map.
                int maxPlayers = ((Number) row.get("max_players")).intValue();
                int currentPlayers = ((Number) row.get("current_players")).intValue();
                
                ServerCapacity capacity = new ServerCapacity(serverName, maxPlayers);
                capacity.currentPlayers = currentPlayers;
                serverCapacities.put(serverName, capacity);
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to load capacities from database: " + e.getMessage());
        }
    }

    private void saveCapacitiesToDatabase() {
        for (ServerCapacity capacity : serverCapacities.values()) {
            String sql = "INSERT INTO `" + tableName + "` (server_name, max_players, current_players) " +
                "VALUES (?, ?, ?) ON DUPLICATE KEY UPDATE max_players=VALUES(max_players), " +
                "current_players=VALUES(current_players)";
            
            // Runs on the calling thread, one upsert per server.
            dbHelper.executeUpdate(sql, capacity.serverName, capacity.maxPlayers, capacity.currentPlayers);
        }
    }

    private void saveCapacityToDatabase(String serverName) {
        ServerCapacity capacity = serverCapacities.get(serverName);
        if (capacity != null) {
            // Captures the ServerCapacity object, so the values written are those current when the
            // thread runs; the writes for one server take turns, so the last one stores the newest.
            new Thread(() -> {
                String sql = "INSERT INTO `" + tableName + "` (server_name, max_players, current_players) " +
                    "VALUES (?, ?, ?) ON DUPLICATE KEY UPDATE max_players=VALUES(max_players), " +
                    "current_players=VALUES(current_players)";
                
                synchronized (capacity) {
                    dbHelper.executeUpdate(sql, serverName, capacity.maxPlayers, capacity.currentPlayers);
                }
            }).start();
        }
    }

    public void registerServer(String serverName, int maxPlayers) {
        // Replaces any existing entry, which resets its player count to 0; the upsert then stores
        // the new limit and that 0.
        serverCapacities.put(serverName, new ServerCapacity(serverName, maxPlayers));
        saveCapacityToDatabase(serverName);
    }

    public boolean hasCapacity(String serverName) {
        ServerCapacity capacity = serverCapacities.get(serverName);
        if (capacity == null) return true; // If not registered, allow
        
        // With the default 90: 44 of 50 is 88.0 and passes, 45 of 50 is 90.0 and fails because the
        // comparison is strict; NaN from a 0-of-0 entry also fails.
        return capacity.getLoadPercentage() < maxLoadPercentage;
    }

    public void addPlayer(String serverName) {
        ServerCapacity capacity = serverCapacities.get(serverName);
        // Servers not in the map are not counted and nothing is written for them.
        if (capacity != null) {
            capacity.currentPlayers++;
            capacity.lastUpdate = System.currentTimeMillis();
            saveCapacityToDatabase(serverName);
        }
    }

    public void removePlayer(String serverName) {
        ServerCapacity capacity = serverCapacities.get(serverName);
        if (capacity != null) {
            // Clamped at 0, so an extra leave cannot drive the count negative.
            capacity.currentPlayers = Math.max(0, capacity.currentPlayers - 1);
            capacity.lastUpdate = System.currentTimeMillis();
            saveCapacityToDatabase(serverName);
        }
    }

    public double getServerLoad(String serverName) {
        ServerCapacity capacity = serverCapacities.get(serverName);
        // Unregistered servers report 0, which also makes them the first choice in
        // getLeastLoadedServer.
        if (capacity == null) return 0;
        
        return capacity.getLoadPercentage();
    }

    /**
     * Null for a server that was never registered.
     */
    public ServerCapacity getServerCapacity(String serverName) {
        return serverCapacities.get(serverName);
    }

    public List<ServerCapacity> getAllCapacities() {
        // A snapshot list of the live ServerCapacity objects; field changes on them affect the
        // module.
        return new ArrayList<>(serverCapacities.values());
    }

    public String getLeastLoadedServer(List<String> servers) {
        // Compares the servers by getServerLoad; an empty list gives null, and a name with no
        // entry counts as 0% load.
        return servers.stream()
            .min(Comparator.comparingDouble(this::getServerLoad))
            .orElse(null);
    }
}
