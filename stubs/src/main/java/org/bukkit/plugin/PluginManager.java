/*
 * Handlers are matched by their parameter type with isInstance and run in registration order.
 * Bukkit instead keeps them in each event's own HandlerList, orders them by EventPriority and
 * honours ignoreCancelled. So a handler here for a supertype such as PlayerEvent gets every
 * subclass of it, where Bukkit refuses to register it.
 */
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPluginLoader;

/**
 * Stand-in for Bukkit's PluginManager: the plug-ins and their event handlers. Events reach every
 * handler of an enabled plug-in whose parameter type fits, in registration order.
 */
public class PluginManager {
    private final Server server;
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    private record Handler(Plugin plugin, Listener listener, Method method) {
    }

    public PluginManager(Server server) {
        this.server = server;
    }

    /** Host side: creates the plug-in its descriptor names, from that class loader, as the server's loader does. */
    public Plugin loadPlugin(PluginDescriptionFile description, ClassLoader loader) throws ReflectiveOperationException {
        Plugin plugin = JavaPluginLoader.load(server, description, loader);
        plugins.add(plugin);
        return plugin;
    }

    public Plugin getPlugin(String name) {
        return plugins.stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
    }

    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    /** Registers the plug-in's commands from its descriptor, then runs its onEnable. */
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        plugin.getDescription().getCommands().forEach((name, properties) ->
                server.registerCommand(new PluginCommand(name, properties, plugin)));
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        try {
            JavaPluginLoader.setEnabled(plugin, true);
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling "
                    + plugin.getDescription().getFullName() + " (Is it up to date?)", t);
        }
    }

    /** Runs the plug-in's onDisable, then drops its tasks, services and event handlers. */
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        try {
            JavaPluginLoader.setEnabled(plugin, false);
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling "
                    + plugin.getDescription().getFullName() + " (Is it up to date?)", t);
        }
        server.getScheduler().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
        unregister(plugin);
    }

    /** Disables every plug-in, the last loaded first. */
    public void disablePlugins() {
        List<Plugin> reversed = new ArrayList<>(plugins);
        Collections.reverse(reversed);
        reversed.forEach(this::disablePlugin);
    }

    /**
     * Registers even while the plug-in is disabled, unlike Bukkit, which throws
     * IllegalPluginAccessException in that case.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                handlers.add(new Handler(plugin, listener, method));
            }
        }
    }

    /** Host side of HandlerList.unregisterAll: drops the handlers of a listener or of a plug-in. */
    public void unregister(Object listenerOrPlugin) {
        handlers.removeIf(h -> h.listener() == listenerOrPlugin || h.plugin() == listenerOrPlugin);
    }

    public void callEvent(Event event) {
        for (Handler handler : handlers) {
            if (handler.plugin().isEnabled() && handler.method().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (InvocationTargetException e) {
                    server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                            + handler.plugin().getDescription().getFullName(), e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
