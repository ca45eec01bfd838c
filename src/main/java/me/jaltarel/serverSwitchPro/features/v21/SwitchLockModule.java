/*
 * Keeps a lock deadline in epoch milliseconds for each player, keyed by lowercased name.
 * lockPlayer sets the deadline to now plus lockSeconds, isLocked reports the lock and removes it
 * once expired, and getRemainingSeconds gives the whole seconds left. The map is concurrent, so
 * calls may come from several threads. lockSeconds is set in initialize, so a lock made before
 * initialize expires at once.
 */
package me.jaltarel.serverSwitchPro.features.v21;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.jaltarel.serverSwitchPro.Main;
import me.jaltarel.serverSwitchPro.features.FeatureModule;

/**
 * Switch Lock
 * Temporarily locks a player to prevent rapid switching.
 */
public class SwitchLockModule implements FeatureModule {

    private final Main plugin;
    private final Map<String, Long> locks = new ConcurrentHashMap<>();
    private int lockSeconds;

    public SwitchLockModule(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public void initialize() {
        lockSeconds = V21FeatureSupport.cfgInt(plugin, "switch-lock", "lock-seconds", 30);
        plugin.getLogger().info("Switch Lock initialized");
    }

    @Override
    public void disable() {
        locks.clear();
    }

    @Override
    public String getName() {
        return "Switch Lock";
    }

    public void lockPlayer(String player, String reason) {
        // Locking again replaces the old deadline, even a later one. For example, with 30 s the
        // deadline becomes now + 30000.
        locks.put(player.toLowerCase(), System.currentTimeMillis() + lockSeconds * 1000L);
        plugin.getLogger().info("Switch lock applied to " + player + " (" + reason + ")");
    }

    public boolean isLocked(String player) {
        Long until = locks.get(player.toLowerCase());
        if (until == null) {
            return false;
        }
        // The comparison is strict, so at exactly the deadline the player is still locked.
        if (until < System.currentTimeMillis()) {
            locks.remove(player.toLowerCase());
            return false;
        }
        return true;
    }

    public int getRemainingSeconds(String player) {
        Long until = locks.get(player.toLowerCase());
        if (until == null) {
            return 0;
        }
        // Integer division truncates, so 2500 ms left gives 2 and under 1000 ms gives 0 while
        // isLocked may still be true. An expired entry not yet removed gives a negative value,
        // which is clamped to 0.
        return Math.max(0, (int) ((until - System.currentTimeMillis()) / 1000));
    }
}
