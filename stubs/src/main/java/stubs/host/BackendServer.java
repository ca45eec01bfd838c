/*
 * Drives one Spigot-style server from console lines, each run on the stub scheduler's server
 * thread, where it becomes a console command, a player event (login, join, quit, click) or a tab
 * completion, with results printed to the output stream. Permissions from grant lines are stored
 * by player name and handed to each Player made at login. The vault line registers a fixed-balance
 * economy under a name-only Vault plug-in.
 */
package stubs.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicePriority;

/**
 * Stand-in for a Minecraft (Spigot) server: loads the backend plug-in from its plugin.yml and turns console
 * lines into console commands and player actions. Console lines run one at a time on the server thread.
 * <pre>java -cp "stubs/target/serverswitchpro-stubs.jar:stubs/target/lib/*" stubs.host.BackendServer &lt;serverDir&gt; &lt;pluginJar&gt; [--example]</pre>
 */
public class BackendServer {
    private final Server server;
    private final PluginManager plugins;
    private final Map<String, Set<String>> granted = new ConcurrentHashMap<>();
    private URLClassLoader loader;

    public BackendServer(File workDir, PrintStream out) {
        server = new Server(workDir, out);
        plugins = server.getPluginManager();
        Bukkit.setServer(server);
    }

    /** Loads and enables the plug-in of the jar's (or classes folder's) plugin.yml. */
    public void load(File pluginJarOrClassesDir) throws Exception {
        loader = new URLClassLoader(new URL[] {pluginJarOrClassesDir.toURI().toURL()}, getClass().getClassLoader());
        enable("plugin.yml");
    }

    /** Loads and enables the API example plug-in from example-plugin.yml, with the main plug-in's class loader. */
    public void loadExample() throws Exception {
        enable("example-plugin.yml");
    }

    private void enable(String descriptor) throws Exception {
        URL url = loader.findResource(descriptor);
        if (url == null) {
            throw new FileNotFoundException(descriptor + " not found in " + Arrays.toString(loader.getURLs()));
        }
        try (InputStream in = url.openStream()) {
            PluginDescriptionFile description = new PluginDescriptionFile(in);
            sync(() -> plugins.enablePlugin(plugins.loadPlugin(description, loader)));
        }
    }

    /** Runs one console line; see the class comment of {@link #main} for the lines. */
    public void handle(String line) throws Exception {
        if (line.trim().equals("stop")) {
            stop();
        } else if (!line.isBlank()) {
            try {
                sync(() -> run(line.stripLeading()));
            } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
                server.print("Incomplete line: " + line);
            }
        }
    }

    /** Disables the plug-ins (the last loaded first) and stops the server's threads. */
    public void stop() throws Exception {
        sync(plugins::disablePlugins);
        server.getScheduler().shutdown();
        server.print("[stopped]");
    }

    private interface Action {
        void run() throws Exception;
    }

    private void sync(Action action) throws Exception {
        try {
            // A null plugin is accepted only because this stub's callSyncMethod ignores the
            // plugin; Bukkit's scheduler would reject it.
            server.getScheduler().callSyncMethod(null, () -> {
                action.run();
                return null;
            }).get();
        } catch (ExecutionException e) {
            // Unwrapping the cause lets handle catch the parse errors thrown on the server thread
            // and print "Incomplete line" for them.
            throw e.getCause() instanceof Exception cause ? cause : e;
        }
    }

    private void run(String line) throws Exception {
        if (line.startsWith("/")) {
            server.dispatchCommand(server.getConsoleSender(), line.substring(1));
            return;
        }
        String[] words = line.split(" +", 3);
        switch (words[0]) {
            case "login" -> login(words[1], words[2]);
            case "grant" -> {
                granted.computeIfAbsent(words[1], name -> ConcurrentHashMap.newKeySet()).add(words[2]);
                server.print("[grant] " + words[1] + " " + words[2]);
            }
            case "vault" -> {
                Plugin vault = plugin("Vault");
                server.getServicesManager().register(Economy.class, new VaultEconomy(Double.parseDouble(words[1]), server),
                        vault, ServicePriority.Normal);
                server.print("[vault] Economy registered, balance " + Double.parseDouble(words[1]) + " per player");
            }
            case "plugin" -> plugin(words[1]);
            case "tab" -> tab("console".equals(words[1]) ? server.getConsoleSender() : server.getPlayerExact(words[1]), words[2]);
            default -> {
                Player player = words.length < 2 ? null : server.getPlayerExact(words[1]);
                if (player == null) {
                    server.print("Unknown line or player not online: " + line);
                    return;
                }
                switch (words[0]) {
                    case "join" -> join(player);
                    case "quit" -> quit(player);
                    case "as" -> player.performCommand(words[2].replaceFirst("^/", ""));
                    case "click" -> click(player, Integer.parseInt(words[2]));
                    default -> server.print("Unknown line: " + line);
                }
            }
        }
    }

    private void login(String name, String ip) throws Exception {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getByName(ip), 0);
        Player player = new Player(server, name, address, granted.computeIfAbsent(name, key -> ConcurrentHashMap.newKeySet()));
        PlayerLoginEvent event = new PlayerLoginEvent(player, address.getAddress());
        plugins.callEvent(event);
        if (event.getResult() == PlayerLoginEvent.Result.ALLOWED) {
            server.setOnline(player, true);
            server.print("[login] " + name + " allowed");
        } else {
            server.print("[login] " + name + " kicked (" + event.getResult() + "): " + event.getKickMessage());
        }
    }

    private void join(Player player) {
        PlayerJoinEvent event = new PlayerJoinEvent(player, "\u00a7e" + player.getName() + " joined the game");
        plugins.callEvent(event);
        broadcast(event.getJoinMessage());
    }

    private void quit(Player player) {
        PlayerQuitEvent event = new PlayerQuitEvent(player, "\u00a7e" + player.getName() + " left the game");
        plugins.callEvent(event);
        server.setOnline(player, false);
        broadcast(event.getQuitMessage());
    }

    private void broadcast(String message) {
        if (message != null && !message.isEmpty()) {
            server.print("[to everyone] " + message);
        }
    }

    private void click(Player player, int slot) {
        if (player.getOpenInventory() == null) {
            server.print("[click] " + player.getName() + " has no inventory open");
            return;
        }
        InventoryClickEvent event = new InventoryClickEvent(player.getOpenInventory(), slot);
        plugins.callEvent(event);
        server.print("[click] " + player.getName() + " slot " + slot + (event.isCancelled() ? " cancelled" : " allowed"));
    }

    /** Prints the suggestions for the command line's last argument (the console's when the name is "console"). */
    private void tab(CommandSender sender, String commandLine) {
        if (sender == null) {
            server.print("[tab] no such player online");
            return;
        }
        String[] parts = commandLine.replaceFirst("^/", "").split(" ", -1);
        var command = server.getPluginCommand(parts[0]);
        server.print("[tab] " + (command == null ? "[]"
                : command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length))));
    }

    /** A plug-in with only a name, present and enabled, for the plug-ins the project looks for by name. */
    private Plugin plugin(String name) throws ReflectiveOperationException {
        Plugin plugin = plugins.getPlugin(name);
        if (plugin == null) {
            // A null main class makes this stub's loader create an empty anonymous JavaPlugin.
            plugin = plugins.loadPlugin(new PluginDescriptionFile(name, "1.0", null), getClass().getClassLoader());
            plugins.enablePlugin(plugin);
        }
        return plugin;
    }

    /** The Vault Economy stand-in: every player starts with the same balance. */
    public static class VaultEconomy implements Economy {
        private final double startBalance;
        private final Server server;
        private final Map<String, Double> balances = new ConcurrentHashMap<>();

        public VaultEconomy(double startBalance, Server server) {
            this.startBalance = startBalance;
            this.server = server;
        }

        @Override
        public synchronized boolean withdrawPlayer(Player player, double amount) {
            double balance = balances.getOrDefault(player.getName(), startBalance);
            boolean ok = balance >= amount;
            if (ok) {
                balances.put(player.getName(), balance - amount);
            }
            server.print("[vault] " + player.getName() + (ok ? " paid " + amount : " could not pay " + amount)
                    + ", balance " + balances.getOrDefault(player.getName(), startBalance));
            return ok;
        }
    }

    /**
     * Console lines: {@code /command args} runs as the console; {@code login <name> <ip>}, {@code join <name>},
     * {@code quit <name>}, {@code as <name> /command args}, {@code tab <name> /command args},
     * {@code grant <name> <permission>}, {@code click <name> <slot>}, {@code vault <balance>},
     * {@code plugin <Name>}, {@code stop}.
     */
    public static void main(String[] args) throws Exception {
        BackendServer host = new BackendServer(new File(args[0]), System.out);
        host.load(new File(args[1]));
        if (Arrays.asList(args).contains("--example")) {
            host.loadExample();
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            try {
                host.handle(line);
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
        }
        host.stop();
        System.exit(0);
    }
}
