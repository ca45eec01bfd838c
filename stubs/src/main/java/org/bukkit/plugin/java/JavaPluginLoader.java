package org.bukkit.plugin.java;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** Stand-in for Bukkit's JavaPluginLoader: creates a plug-in from its descriptor and switches it on and off. */
public final class JavaPluginLoader {

    private JavaPluginLoader() {
    }

    /** Creates the descriptor's main class from the loader (a plain plug-in when there is none). */
    public static JavaPlugin load(Server server, PluginDescriptionFile description, ClassLoader loader)
            throws ReflectiveOperationException {
        JavaPlugin plugin = description.getMain() == null ? new JavaPlugin() { }
                : (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(server, description, loader);
        return plugin;
    }

    public static void setEnabled(Plugin plugin, boolean enabled) {
        ((JavaPlugin) plugin).setEnabled(enabled);
    }
}
