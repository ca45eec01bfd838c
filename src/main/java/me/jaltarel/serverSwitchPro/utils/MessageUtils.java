package me.jaltarel.serverSwitchPro.utils;

import me.jaltarel.serverSwitchPro.Main;

/**
 * Created by Main at enable; nothing in the plugin calls it yet.
 */
public class MessageUtils {
    private final Main plugin;

    public MessageUtils(Main plugin) {
        this.plugin = plugin;
    }
}
