/*
 * Plays a BungeeCord proxy for one plug-in loaded by the real PluginManager: console lines create
 * players and move them between the named servers, firing ServerConnectEvent and
 * PlayerDisconnectEvent, and grant lines set the permissions that player handles answer from.
 * Player handles, servers, the console sender and the config are dynamic proxies built by stub,
 * answering only the methods they name.
 */
package stubs.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarOutputStream;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

/**
 * Stand-in for the BungeeCord proxy: the served API's own PluginManager loads the plug-in from a
 * plugins folder through bungee.yml; players and servers exist only as console lines make them.
 * BungeeCord's PluginClassloader asks the system class loader first, so the plug-in's classes must not
 * be on this JVM's class path (tests start the host in a JVM of its own).
 * <pre>java -cp "stubs/target/serverswitchpro-stubs.jar:stubs/target/lib/*" stubs.host.BungeeProxy &lt;workDir&gt; &lt;pluginJar&gt; &lt;server1,server2,...&gt;</pre>
 */
public class BungeeProxy extends ProxyServer {
    private static final Object NONE = new Object();
    private final File workDir;
    private final PrintStream out;
    private final Logger logger = Logger.getAnonymousLogger();
    private final PluginManager pluginManager;
    private final Scheduler scheduler = new Scheduler();
    private final Map<String, ServerInfo> servers = new LinkedHashMap<>();
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> permissions = new ConcurrentHashMap<>();
    private final CommandSender console;

    public BungeeProxy(File workDir, PrintStream out, String... serverNames) {
        this.workDir = workDir;
        this.out = out;
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord r) {
                out.println("[" + r.getLevel() + "] " + new SimpleFormatter().formatMessage(r)
                        + (r.getThrown() != null ? " (" + r.getThrown() + ")" : ""));
            }
            @Override public void flush() { }
            @Override public void close() { }
        });
        for (String name : serverNames) {
            servers.put(name, stub(ServerInfo.class, (m, a) -> switch (m) {
                case "getName", "toString" -> name;
                case "getPlayers" -> players.values().stream().filter(p -> p.server != null && p.server.getName().equals(name)).map(p -> p.handle).toList();
                default -> NONE;
            }));
        }
        console = stub(CommandSender.class, (m, a) -> switch (m) {
            case "getName" -> "CONSOLE";
            case "hasPermission" -> true;
            case "sendMessage", "sendMessages" -> { out.println("[to CONSOLE] " + text(a)); yield null; }
            default -> NONE;
        });
        ProxyServer.setInstance(this);
        pluginManager = new PluginManager(this);
        out.println("Servers: " + String.join(", ", servers.keySet()));
    }

    /** Puts the plug-in jar (or a jar made from a classes directory) into plugins/ and lets the PluginManager load and enable it. */
    public void load(File pluginJarOrClassesDir) throws IOException {
        File plugins = getPluginsFolder();
        plugins.mkdirs();
        File jar = new File(plugins, pluginJarOrClassesDir.isDirectory() ? "plugin.jar" : pluginJarOrClassesDir.getName());
        if (pluginJarOrClassesDir.isDirectory()) {
            Path root = pluginJarOrClassesDir.toPath();
            try (JarOutputStream zip = new JarOutputStream(Files.newOutputStream(jar.toPath())); Stream<Path> files = Files.walk(root)) {
                for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                    zip.putNextEntry(new ZipEntry(root.relativize(f).toString().replace(File.separatorChar, '/')));
                    Files.copy(f, zip);
                }
            }
        } else if (!jar.getCanonicalFile().equals(pluginJarOrClassesDir.getCanonicalFile())) {
            Files.copy(pluginJarOrClassesDir.toPath(), jar.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        pluginManager.detectPlugins(plugins);
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
    }

    /** Runs one console line. */
    public void handle(String line) {
        String[] w = line.trim().split("\\s+");
        if (line.trim().startsWith("/")) {
            if (!pluginManager.dispatchCommand(console, line.trim().substring(1))) {
                out.println("Unknown command: " + w[0]);
            }
        } else if (w[0].equals("connect") && w.length >= 3) {
            connect(w[1], w[2], w.length > 3 ? w[3] : null);
        } else if (w[0].equals("disconnect") && w.length == 2 && players.containsKey(w[1])) {
            leave(players.get(w[1]));
        } else if (w[0].equals("grant") && w.length == 3) {
            permissions.computeIfAbsent(w[1], k -> ConcurrentHashMap.newKeySet()).add(w[2]);
            out.println(w[1] + " has " + w[2]);
        } else if (w[0].equals("players")) {
            players.values().forEach(p -> out.println(p.name + " on " + (p.server == null ? "-" : p.server.getName())));
        } else if (!w[0].isEmpty()) {
            out.println("Lines: connect <player> <server> [reason], disconnect <player>, grant <player> <permission>, players, /<command>, stop");
        }
    }

    private void connect(String name, String serverName, String reasonName) {
        ServerInfo target = servers.get(serverName);
        if (target == null) {
            out.println("Unknown server " + serverName);
            return;
        }
        Player p = players.computeIfAbsent(name, Player::new);
        ServerConnectEvent.Reason reason = reasonName != null ? ServerConnectEvent.Reason.valueOf(reasonName.toUpperCase())
                : p.server == null ? ServerConnectEvent.Reason.JOIN_PROXY : ServerConnectEvent.Reason.COMMAND;
        ServerConnectEvent event = pluginManager.callEvent(new ServerConnectEvent(p.handle, target, reason));
        if (p.disconnected) {
            leave(p);
        } else if (event.isCancelled()) {
            out.println("Connect of " + name + " to " + serverName + " (" + reason + ") cancelled");
        } else {
            if (event.getTarget() != target) {
                out.println("Connect of " + name + " to " + serverName + " (" + reason + ") retargeted to " + event.getTarget().getName());
            }
            p.server = event.getTarget();
            out.println(name + " is now on " + p.server.getName());
        }
    }

    private void leave(Player p) {
        pluginManager.callEvent(new PlayerDisconnectEvent(p.handle));
        players.remove(p.name);
        out.println(p.name + " left the proxy");
    }

    /** Disables the plug-ins (last loaded first) and cancels their tasks. */
    @Override
    public void stop() {
        // Unlike BungeeCord's stop, players still connected are not disconnected first, so no
        // PlayerDisconnectEvent fires for them.
        List<Plugin> loaded = new ArrayList<>(pluginManager.getPlugins());
        Collections.reverse(loaded);
        for (Plugin plugin : loaded) {
            try {
                plugin.onDisable();
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Exception disabling plugin " + plugin.getDescription().getName(), t);
            }
            scheduler.cancel(plugin);
            pluginManager.unregisterListeners(plugin);
            pluginManager.unregisterCommands(plugin);
        }
        scheduler.pool.shutdownNow();
        out.println("Proxy stopped");
    }

    /** {@code java -cp ... stubs.host.BungeeProxy <workDir> <pluginJar> <server1,server2,...>}; reads console lines from stdin. */
    public static void main(String[] args) throws IOException {
        BungeeProxy proxy = new BungeeProxy(new File(args[0]), System.out, args[2].split(","));
        proxy.load(new File(args[1]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            proxy.handle(line);
        }
        proxy.stop();
    }

    /** A connected player; {@link #handle} is what the plug-in sees. */
    private final class Player {
        final String name;
        final ProxiedPlayer handle;
        volatile ServerInfo server;
        volatile boolean disconnected;

        Player(String name) {
            this.name = name;
            Server connection = stub(Server.class, (m, a) -> m.equals("getInfo") ? server : NONE);
            handle = stub(ProxiedPlayer.class, (m, a) -> switch (m) {
                case "getName", "getDisplayName", "toString" -> name;
                case "getUniqueId" -> UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes());
                case "getServer" -> server == null ? null : connection;
                case "hasPermission" -> permissions.getOrDefault(name, Set.of()).contains((String) a[0]);
                case "getPermissions" -> new HashSet<>(permissions.getOrDefault(name, Set.of()));
                case "sendMessage", "sendMessages" -> { out.println("[to " + name + "] " + text(a)); yield null; }
                case "disconnect" -> { disconnected = true; out.println("[" + name + " disconnected] " + text(a)); yield null; }
                default -> NONE;
            });
        }
    }

    /** Runs plug-in tasks on daemon threads; a repeating task keeps running after a failed run. */
    private final class Scheduler implements TaskScheduler {
        /**
         * Four threads serve every task, so at most four run at once, whereas BungeeCord keeps a
         * thread for each running task.
         */
        final ScheduledExecutorService pool = Executors.newScheduledThreadPool(4, r -> {
            Thread t = new Thread(r, "BungeeProxy scheduler");
            t.setDaemon(true);
            return t;
        });
        final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
        final AtomicInteger ids = new AtomicInteger();

        record Task(int getId, Plugin getOwner, Runnable getTask, ScheduledFuture<?>[] future, Map<Integer, Task> tasks) implements ScheduledTask {
            @Override public void cancel() {
                future[0].cancel(false);
                tasks.remove(getId);
            }
        }

        @Override public ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit) {
            Task t = new Task(ids.incrementAndGet(), owner, task, new ScheduledFuture<?>[1], tasks);
            Runnable run = () -> {
                try {
                    task.run();
                } catch (Throwable e) {
                    logger.log(Level.WARNING, "Task " + t.getId() + " of " + owner.getDescription().getName() + " failed", e);
                }
                if (period <= 0) {
                    tasks.remove(t.getId());
                }
            };
            tasks.put(t.getId(), t);
            t.future[0] = period > 0 ? pool.scheduleAtFixedRate(run, delay, period, unit) : pool.schedule(run, delay, unit);
            return t;
        }

        @Override public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) {
            return schedule(owner, task, delay, 0, unit);
        }

        @Override public ScheduledTask runAsync(Plugin owner, Runnable task) {
            return schedule(owner, task, 0, 0, TimeUnit.MILLISECONDS);
        }

        @Override public void cancel(int id) {
            Task t = tasks.get(id);
            if (t != null) {
                t.cancel();
            }
        }

        @Override public void cancel(ScheduledTask task) {
            task.cancel();
        }

        @Override public int cancel(Plugin owner) {
            List<Task> owned = tasks.values().stream().filter(t -> t.getOwner() == owner).toList();
            owned.forEach(Task::cancel);
            return owned.size();
        }

        @Override public TaskScheduler.Unsafe unsafe() {
            // BungeeCord returns an Unsafe object here; this stub throws.
            throw new UnsupportedOperationException();
        }
    }

    private interface Impl {
        Object call(String method, Object[] args);
    }

    /** An interface instance answering what {@code impl} answers; anything else is refused. */
    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type, Impl impl) {
        return (T) Proxy.newProxyInstance(BungeeProxy.class.getClassLoader(), new Class<?>[] {type}, (self, m, a) -> {
            if (m.getName().equals("equals")) {
                return self == a[0];
            }
            if (m.getName().equals("hashCode")) {
                return System.identityHashCode(self);
            }
            // Any method the lambda does not name, toString and default interface methods
            // included, throws here rather than behaving as BungeeCord's objects do.
            Object r = impl.call(m.getName(), a == null ? new Object[0] : a);
            if (r == NONE) {
                throw new UnsupportedOperationException(type.getSimpleName() + "." + m.getName());
            }
            return r;
        });
    }

    /** The text of a message argument (String, component or components), colours stripped. */
    private static String text(Object[] args) {
        Object last = args[args.length - 1];
        String s = last instanceof BaseComponent[] cs ? BaseComponent.toLegacyText(cs)
                : last instanceof BaseComponent c ? c.toLegacyText()
                : last instanceof String[] ss ? String.join("\n", ss) : String.valueOf(last);
        return ChatColor.stripColor(s);
    }

    private static <T> T no() {
        throw new UnsupportedOperationException();
    }

    @Override public String getName() { return "BungeeProxy"; }
    @Override public String getVersion() { return "stand-in for BungeeCord (API " + ProxyServer.class.getPackage().getImplementationVersion() + ")"; }
    @Override public Logger getLogger() { return logger; }
    @Override public Collection<ProxiedPlayer> getPlayers() { return players.values().stream().map(p -> p.handle).toList(); }
    @Override public ProxiedPlayer getPlayer(String name) { Player p = players.get(name); return p == null ? null : p.handle; }
    @Override public Map<String, ServerInfo> getServers() { return Collections.unmodifiableMap(servers); }
    @Override public ServerInfo getServerInfo(String name) { return servers.get(name); }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public CommandSender getConsole() { return console; }
    @Override public File getPluginsFolder() { return new File(workDir, "plugins"); }
    @Override public TaskScheduler getScheduler() { return scheduler; }
    @Override public int getOnlineCount() { return players.size(); }
    @Override public Collection<String> getDisabledCommands() { return List.of(); }
    /** Only the command logging switch is read (by PluginManager.dispatchCommand); it is off, as in BungeeCord's default config. */
    @Override public ProxyConfig getConfig() { return stub(ProxyConfig.class, (m, a) -> m.equals("isLogCommands") ? false : NONE); }

    /**
     * These members throw UnsupportedOperationException through no, where BungeeCord gives real
     * answers; stop(String) throws too, although stop() works.
     */
    @Override public ProxiedPlayer getPlayer(UUID uuid) { return no(); }
    @Override public String getTranslation(String name, Object... args) { return no(); }
    @Override public ConfigurationAdapter getConfigurationAdapter() { return no(); }
    @Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { no(); }
    @Override public ReconnectHandler getReconnectHandler() { return no(); }
    @Override public void setReconnectHandler(ReconnectHandler handler) { no(); }
    @Override public void stop(String reason) { no(); }
    @Override public void registerChannel(String channel) { no(); }
    @Override public void unregisterChannel(String channel) { no(); }
    @Override public Collection<String> getChannels() { return no(); }
    @Override public String getGameVersion() { return no(); }
    @Override public int getProtocolVersion() { return no(); }
    @Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { return no(); }
    @Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { return no(); }
    @Override public void broadcast(String message) { no(); }
    @Override public void broadcast(BaseComponent... message) { no(); }
    @Override public void broadcast(BaseComponent message) { no(); }
    @Override public Collection<ProxiedPlayer> matchPlayer(String match) { return no(); }
    @Override public Title createTitle() { return no(); }
    @Override public Unsafe unsafe() { return no(); }
}
