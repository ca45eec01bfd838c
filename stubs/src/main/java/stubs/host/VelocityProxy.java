/*
 * A command-line host that loads one plug-in and then drives it from standard input. main reads
 * lines until the input ends or a line is "stop", and handle turns each line into a connect,
 * disconnect or kick on the shared player and server maps. Every resulting event goes through fire
 * to the listeners that load and register collected. The proxy object itself serves as both
 * ProxyServer and EventManager.
 */
package stubs.host;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Inject;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.player.KickedFromServerEvent;
import com.velocitypowered.api.event.player.ServerPreConnectEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;
import com.velocitypowered.api.scheduler.Scheduler;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.event.Level;
import org.slf4j.helpers.LegacyAbstractLogger;
import org.slf4j.helpers.MessageFormatter;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the Velocity proxy: loads a plug-in through its velocity-plugin.json, and turns console lines
 * into player connects, disconnects and kicks.
 * <pre>java -cp "stubs/target/serverswitchpro-stubs.jar:stubs/target/lib/*" stubs.host.VelocityProxy &lt;workDir&gt; &lt;pluginJar&gt; &lt;server1,server2,...&gt;</pre>
 */
public class VelocityProxy implements ProxyServer, EventManager {
    private final File workDir;
    private final PrintStream out;
    private final Map<String, RegisteredServer> servers = new LinkedHashMap<>();
    private final Map<String, ProxiedPlayer> players = new LinkedHashMap<>();
    private final List<Object> listeners = new ArrayList<>();
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "velocity-task");
        thread.setDaemon(true);
        return thread;
    });

    public VelocityProxy(File workDir, PrintStream out, String... serverNames) {
        this.workDir = workDir;
        this.out = out;
        for (String name : serverNames) {
            ServerInfo info = new ServerInfo(name);
            servers.put(name, () -> info);
        }
    }

    /** Reads velocity-plugin.json, creates the main class through its @Inject constructor and fires ProxyInitializeEvent. */
    public void load(File pluginJarOrClassesDir) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[]{pluginJarOrClassesDir.toURI().toURL()}, getClass().getClassLoader());
        URL descriptor = loader.findResource("velocity-plugin.json");
        if (descriptor == null) {
            throw new IllegalArgumentException("No velocity-plugin.json in " + pluginJarOrClassesDir);
        }
        JsonObject json;
        try (Reader reader = new InputStreamReader(descriptor.openStream(), StandardCharsets.UTF_8)) {
            json = JsonParser.parseReader(reader).getAsJsonObject();
        }
        String id = json.get("id").getAsString();
        Class<?> main = Class.forName(json.get("main").getAsString(), true, loader);
        Constructor<?> constructor = Arrays.stream(main.getConstructors())
                .filter(c -> c.isAnnotationPresent(Inject.class)).findFirst().orElse(main.getConstructors()[0]);
        Object[] args = new Object[constructor.getParameterCount()];
        for (int i = 0; i < args.length; i++) {
            Class<?> type = constructor.getParameterTypes()[i];
            if (type == ProxyServer.class) {
                args[i] = this;
            } else if (type == Logger.class) {
                args[i] = new ConsoleLogger(id, out);
            } else if (type == Path.class && constructor.getParameters()[i].isAnnotationPresent(DataDirectory.class)) {
                args[i] = new File(workDir, "plugins/" + id).toPath();
            } else {
                // Only ProxyServer, Logger and a @DataDirectory Path can be injected here;
                // Velocity builds plug-ins through Guice and can also supply other objects, such
                // as the PluginContainer and the proxy's managers.
                throw new IllegalStateException("Cannot inject " + type.getName() + " into " + main.getName());
            }
        }
        Object plugin = constructor.newInstance(args);
        register(plugin, plugin);
        out.println("Loaded plugin " + id + " " + (json.has("version") ? json.get("version").getAsString() : ""));
        fire(new ProxyInitializeEvent()).join();
    }

    /** Runs one console line: connect, disconnect, kick or stop. */
    public void handle(String line) {
        String[] parts = line.trim().split("\\s+");
        try {
            switch (parts[0]) {
                case "connect":
                    connect(parts[1], parts[2]);
                    break;
                case "disconnect":
                    disconnect(parts[1]);
                    break;
                case "kick":
                    kick(parts[1], parts[2], String.join(" ", Arrays.copyOfRange(parts, 3, parts.length)));
                    break;
                case "stop":
                    stop();
                    break;
                case "":
                    break;
                default:
                    out.println("Unknown line. Use: connect <player> <server> | disconnect <player> | kick <player> <server> <reason...> | stop");
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            out.println("Missing arguments: " + line);
        }
    }

    private void connect(String name, String serverName) {
        RegisteredServer target = servers.get(serverName);
        if (target == null) {
            out.println("No server " + serverName + "; servers: " + servers.keySet());
            return;
        }
        ProxiedPlayer player = players.computeIfAbsent(name, ProxiedPlayer::new);
        ServerPreConnectEvent.ServerResult result = fire(new ServerPreConnectEvent(player, target)).join().getResult();
        if (result.isAllowed()) {
            player.server = result.getServer().get();
            out.println(name + " -> " + serverName + ": allowed, now on " + player.server.getServerInfo().getName());
        } else {
            out.println(name + " -> " + serverName + ": denied");
        }
    }

    private void disconnect(String name) {
        ProxiedPlayer player = players.get(name);
        if (player == null) {
            out.println(name + " is not connected");
            return;
        }
        fire(new DisconnectEvent(player)).join();
        players.remove(name);
        out.println(name + " disconnected");
    }

    private void kick(String name, String serverName, String reason) {
        ProxiedPlayer player = players.get(name);
        RegisteredServer server = servers.get(serverName);
        if (player == null || server == null) {
            out.println("No connected player " + name + " or no server " + serverName);
            return;
        }
        Component text = LegacyComponentSerializer.legacySection().deserialize(reason);
        KickedFromServerEvent event = fire(new KickedFromServerEvent(player, server, text,
                KickedFromServerEvent.DisconnectPlayer.create(text))).join();
        if (event.getResult() instanceof KickedFromServerEvent.RedirectPlayer) {
            player.server = ((KickedFromServerEvent.RedirectPlayer) event.getResult()).getServer();
            out.println(name + " kicked from " + serverName + ": redirected to " + player.server.getServerInfo().getName());
        } else {
            Component message = ((KickedFromServerEvent.DisconnectPlayer) event.getResult()).getReason();
            out.println(name + " kicked from " + serverName + ": disconnected (" + LegacyComponentSerializer.legacySection().serialize(message) + ")");
            disconnect(name);
        }
    }

    /** Fires ProxyShutdownEvent and lets scheduled tasks finish. */
    public void stop() {
        fire(new ProxyShutdownEvent()).join();
        executor.shutdown();
        out.println("Proxy stopped");
    }

    @Override
    public EventManager getEventManager() {
        return this;
    }

    @Override
    public Scheduler getScheduler() {
        return (plugin, runnable) -> () -> executor.execute(runnable);
    }

    @Override
    public void register(Object plugin, Object listener) {
        // The plugin argument is ignored here, whereas Velocity checks that it belongs to a loaded
        // plug-in.
        listeners.add(listener);
    }

    /** Calls every registered @Subscribe method taking this event, in registration order, on the caller's thread. */
    @Override
    public <E> CompletableFuture<E> fire(E event) {
        for (Object listener : new ArrayList<>(listeners)) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(Subscribe.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        out.println("Could not pass " + event.getClass().getSimpleName() + " to " + listener.getClass().getName() + ":");
                        (e.getCause() != null ? e.getCause() : e).printStackTrace(out);
                    }
                }
            }
        }
        // The returned future is already complete, unlike in Velocity, whose fire runs handlers
        // asynchronously and completes the future afterwards; the order value on @Subscribe is
        // also never consulted, while Velocity sorts handlers by it.
        return CompletableFuture.completedFuture(event);
    }

    /** A player on the proxy; what it is sent is printed with its name. */
    private final class ProxiedPlayer implements Player {
        private final String name;
        private RegisteredServer server;

        private ProxiedPlayer(String name) {
            this.name = name;
        }

        @Override
        public String getUsername() {
            return name;
        }

        @Override
        public Optional<ServerConnection> getCurrentServer() {
            return Optional.ofNullable(server).map(s -> s::getServerInfo);
        }

        @Override
        public void sendMessage(Component message) {
            out.println("[to " + name + "] " + LegacyComponentSerializer.legacySection().serialize(message));
        }
    }

    /** The plug-in's slf4j Logger, printing to the host's output. */
    private static final class ConsoleLogger extends LegacyAbstractLogger {
        private final transient PrintStream out;

        private ConsoleLogger(String name, PrintStream out) {
            this.name = name;
            this.out = out;
        }

        @Override
        protected void handleNormalizedLoggingCall(Level level, Marker marker, String message, Object[] args, Throwable throwable) {
            out.println("[" + level + "] [" + name + "] " + MessageFormatter.basicArrayFormat(message, args));
            if (throwable != null) {
                throwable.printStackTrace(out);
            }
        }

        @Override
        protected String getFullyQualifiedCallerName() {
            return null;
        }

        @Override
        public boolean isTraceEnabled() {
            return false;
        }

        @Override
        public boolean isDebugEnabled() {
            return false;
        }

        @Override
        public boolean isInfoEnabled() {
            return true;
        }

        @Override
        public boolean isWarnEnabled() {
            return true;
        }

        @Override
        public boolean isErrorEnabled() {
            return true;
        }
    }

    public static void main(String[] args) throws Exception {
        VelocityProxy proxy = new VelocityProxy(new File(args[0]), System.out, args.length > 2 ? args[2].split(",") : new String[0]);
        proxy.load(new File(args[1]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            proxy.handle(line);
        }
        proxy.stop();
    }
}
