/*
 * Remembers, per player name, when that player last switched and reports whether the configured
 * number of seconds has passed since. startCooldown records the current time in a concurrent map
 * and writes it to a database table on a new thread; every query method works only from the map.
 * initialize() must run before use to set the table name and cooldown length and to create the
 * table. disable() writes every stored time on the calling thread before emptying the map.
 */
package me.jaltarel.serverSwitchPro.features;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.jaltarel.serverSwitchPro.Main;
import me.jaltarel.serverSwitchPro.utils.DatabaseHelper;

/**
 * Cooldown system after server switches
 */
public class CooldownModule implements FeatureModule {
    private final Main plugin;
    private final DatabaseHelper dbHelper;
    /**
     * Epoch millis of the last switch, keyed by the exact name string, so names differing only in
     * case are separate entries.
     */
    private final Map<String, Long> playerCooldowns;
    private int cooldownSeconds;
    private String tableName;

    public CooldownModule(Main plugin) {
        this.plugin = plugin;
        this.dbHelper = new DatabaseHelper(plugin);
        this.playerCooldowns = new ConcurrentHashMap<>();
    }

    @Override
    public void initialize() {
        this.tableName = plugin.getConfig().getString("database.tablename", "server_switches") + "_cooldown";
        this.cooldownSeconds = plugin.getConfig().getInt("features.cooldown.seconds", 5);
        
        createCooldownTable();
        plugin.getLogger().info("Cooldown System initialized - " + cooldownSeconds + " seconds");
    }

    @Override
    public void disable() {
        saveCooldownsToDB();
        playerCooldowns.clear();
    }

    @Override
    public String getName() {
        return "Cooldown System";
    }

    private void createCooldownTable() {
        // The UNIQUE KEY on player_name lets the upserts keep one row per player.
        String sql = "CREATE TABLE IF NOT EXISTS `" + tableName + "` (" +
            "`id` INT AUTO_INCREMENT PRIMARY KEY, " +
            "`player_name` VARCHAR(16), " +
            "`last_switch` TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
            "INDEX (`player_name`), " +
            "UNIQUE KEY (`player_name`)" +
            ")";
        
        dbHelper.createTableIfNotExists(sql);
    }

    private void saveCooldownsToDB() {
        for (Map.Entry<String, Long> entry : playerCooldowns.entrySet()) {
            String playerName = entry.getKey();
            Long lastSwitch = entry.getValue();
            
            // FROM_UNIXTIME takes seconds, so the millis are divided by 1000 and the sub-second
            // part is dropped: 12,345 ms becomes 12 s.
            String sql = "INSERT INTO `" + tableName + "` (player_name, last_switch) VALUES (?, FROM_UNIXTIME(?)) " +
                "ON DUPLICATE KEY UPDATE last_switch=VALUES(last_switch)";
            
            dbHelper.executeUpdate(sql, playerName, lastSwitch / 1000);
        }
    }

    private void saveCooldownToDB(String playerName) {
        // The time is read before the thread starts, so a later startCooldown for the same player
        // does not change what this thread writes.
        Long lastSwitch = playerCooldowns.get(playerName);
        if (lastSwitch != null) {
            new Thread(() -> {
                String sql = "INSERT INTO `" + tableName + "` (player_name, last_switch) VALUES (?, FROM_UNIXTIME(?)) " +
                    "ON DUPLICATE KEY UPDATE last_switch=VALUES(last_switch)";
                
                dbHelper.executeUpdate(sql, playerName, lastSwitch / 1000);
            }).start();
        }
    }

    public boolean isOnCooldown(String playerName) {
        Long lastSwitch = playerCooldowns.get(playerName);
        if (lastSwitch == null) return false;
        
        // cooldownSeconds * 1000 is int math: 5 gives 5000 ms, so a player is on cooldown 4999 ms
        // after switching but not at 5000.
        return System.currentTimeMillis() - lastSwitch < (cooldownSeconds * 1000);
    }

    public void startCooldown(String playerName) {
        playerCooldowns.put(playerName, System.currentTimeMillis());
        saveCooldownToDB(playerName);
    }

    public int getRemainingCooldown(String playerName) {
        Long lastSwitch = playerCooldowns.get(playerName);
        if (lastSwitch == null) return 0;
        
        long elapsed = System.currentTimeMillis() - lastSwitch;
        // Integer division truncates elapsed time to whole seconds: with 5 s configured and 2,300
        // ms elapsed, 5 - 2 = 3, and it still shows 1 at 4,999 ms.
        int remaining = cooldownSeconds - (int)(elapsed / 1000);
        
        return Math.max(0, remaining);
    }

    public List<Map<String, Object>> getPlayersOnCooldown() {
        List<Map<String, Object>> onCooldown = new ArrayList<>();
        
        for (Map.Entry<String, Long> entry : playerCooldowns.entrySet()) {
            // Each entry reads the clock again in isOnCooldown and in getRemainingCooldown, so one
            // that expires between the two calls can be listed with 0 remaining.
            if (isOnCooldown(entry.getKey())) {
                Map<String, Object> info = new HashMap<>();
                info.put("player", entry.getKey());
                info.put("remaining", getRemainingCooldown(entry.getKey()));
                // The Date is built from the in-memory millis, not read back from the database.
                info.put("last_switch", new Date(entry.getValue()));
                onCooldown.add(info);
            }
        }
        
        return onCooldown;
    }
}
