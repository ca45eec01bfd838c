package org.bukkit.plugin;

import java.util.logging.Logger;

/** Stand-in for Bukkit's Plugin: what the server and other plug-ins see of a plug-in. */
public interface Plugin {
    String getName();

    PluginDescriptionFile getDescription();

    Logger getLogger();

    boolean isEnabled();
}
