package me.jaltarel.serverSwitchPro.utils;

import me.jaltarel.serverSwitchPro.Main;
import me.jaltarel.serverSwitchPro.features.FeatureManager;

/**
 * Created by Main at enable; nothing in the plugin calls it yet.
 */
public class MetricsReporter {
    private final Main plugin;
    private final FeatureManager featureManager;

    public MetricsReporter(Main plugin, FeatureManager featureManager) {
        this.plugin = plugin;
        this.featureManager = featureManager;
    }
}
