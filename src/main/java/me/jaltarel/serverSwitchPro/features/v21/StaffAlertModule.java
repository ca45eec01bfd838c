package me.jaltarel.serverSwitchPro.features.v21;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.jaltarel.serverSwitchPro.Main;
import me.jaltarel.serverSwitchPro.features.FeatureModule;

/**
 * Staff Alerts
 * Manages staff notifications and keeps recent alert history.
 */
public class StaffAlertModule implements FeatureModule {

    private final Main plugin;
    /**
     * The list is synchronized so alert and getRecentAlerts can be called concurrently. Callers
     * get a copy.
     */
    private final List<String> recentAlerts = Collections.synchronizedList(new ArrayList<>());
    private int maxAlerts;

    public StaffAlertModule(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public void initialize() {
        maxAlerts = V21FeatureSupport.cfgInt(plugin, "staff-alerts", "max-recent-alerts", 50);
        plugin.getLogger().info("Staff Alerts initialized");
    }

    @Override
    public void disable() {
        recentAlerts.clear();
    }

    @Override
    public String getName() {
        return "Staff Alerts";
    }

    public void alert(String message) {
        // Newest entries go first. Each entry is prefixed with epoch milliseconds and " | ".
        // Adding and trimming hold the list's lock, so two alerts cannot trim the same entry.
        synchronized (recentAlerts) {
            recentAlerts.add(0, System.currentTimeMillis() + " | " + message);
            // Trimming from the tail drops the oldest entries. A maxAlerts of 0 keeps nothing.
            while (recentAlerts.size() > maxAlerts) {
                recentAlerts.remove(recentAlerts.size() - 1);
            }
        }
        // The history is kept either way. This toggle is reread on every alert.
        if (V21FeatureSupport.cfgBool(plugin, "staff-alerts", "notify-online-staff", true)) {
            V21FeatureSupport.notifyStaff(plugin, "\u00a7e" + message);
        }
    }

    public List<String> getRecentAlerts() {
        return new ArrayList<>(recentAlerts);
    }
}
