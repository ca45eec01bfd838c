package org.bukkit;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Stand-in for Bukkit's Server: the online players, plug-ins, commands, scheduler and services of one
 * server; its log and everything sent to the console go to one stream.
 */
public class Server {
    private final File worldContainer;
    private final PrintStream out;
    private final Logger logger = new Logger("Minecraft", null) { };
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ServicesManager servicesManager = new ServicesManager();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final CommandSender console = new CommandSender() {
        public void sendMessage(String message) {
            print("[to console] " + message);
        }

        public boolean hasPermission(String permission) {
            return true;
        }

        public String getName() {
            return "CONSOLE";
        }
    };

    public Server(File worldContainer, PrintStream out) {
        this.worldContainer = worldContainer;
        this.out = out;
        SimpleFormatter formatter = new SimpleFormatter();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            public void publish(LogRecord record) {
                if (isLoggable(record)) {
                    print("[" + record.getLevel() + "] " + formatter.formatMessage(record));
                    if (record.getThrown() != null) {
                        record.getThrown().printStackTrace(out);
                    }
                }
            }

            public void flush() {
            }

            public void close() {
            }
        });
    }

    /** Host side: prints one line of what the server shows. */
    public void print(String line) {
        out.println(line);
    }

    /** The server's folder; plug-ins live in its plugins/ folder. */
    public File getWorldContainer() {
        return worldContainer;
    }

    public Logger getLogger() {
        return logger;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (players) {
            return new ArrayList<>(players.values());
        }
    }

    /** Host side: the player is online from now on (or no longer, with online false). */
    public void setOnline(Player player, boolean online) {
        synchronized (players) {
            if (online) {
                players.put(player.getName().toLowerCase(), player);
            } else {
                players.remove(player.getName().toLowerCase());
            }
        }
    }

    public Player getPlayerExact(String name) {
        synchronized (players) {
            return players.get(name.toLowerCase());
        }
    }

    /** The player of that name, else the online player whose name starts with it most closely. */
    public Player getPlayer(String name) {
        Player found = getPlayerExact(name);
        if (found != null) {
            return found;
        }
        int delta = Integer.MAX_VALUE;
        for (Player player : getOnlinePlayers()) {
            int extra = player.getName().length() - name.length();
            if (player.getName().toLowerCase().startsWith(name.toLowerCase()) && extra < delta) {
                found = player;
                delta = extra;
            }
        }
        return found;
    }

    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        return new Inventory(owner, size, title);
    }

    /** Host side: makes a command known by its name and aliases; the first holder of a label keeps it. */
    public void registerCommand(PluginCommand command) {
        commands.putIfAbsent(command.getName(), command);
        command.getAliases().forEach(alias -> commands.putIfAbsent(alias.toLowerCase(), command));
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    /** Runs a command line (without its slash); an unknown command is told to the sender and gives false. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        PluginCommand command = getPluginCommand(parts[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + parts[0] + "' in plugin "
                    + command.getPlugin().getDescription().getFullName(), t);
            sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
        }
        return true;
    }
}
