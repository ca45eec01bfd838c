package org.bukkit.event;

import org.bukkit.Bukkit;

/** Stand-in for Bukkit's HandlerList: the handlers themselves are kept by the server's PluginManager. */
public class HandlerList {

    /** Removes every handler method of the listener. */
    public static void unregisterAll(Listener listener) {
        Bukkit.getPluginManager().unregister(listener);
    }
}
