package me.jaltarel.serverSwitchProBungee;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.yaml.snakeyaml.Yaml;

/**
 * The BungeeCord console host, stubs.host.BungeeProxy, run in a JVM of its own on the plug-in's classes: BungeeCord's
 * PluginClassloader asks the system class loader first, so it only defines the plug-in where the tests' class path is not.
 */
final class BungeeHost implements AutoCloseable {
    static final File CLASSES = new File("classes").getAbsoluteFile(); // surefire runs in target/
    final File dir;
    private final Process process;
    private final StringBuffer out = new StringBuffer();
    private final PrintWriter in;

    /** Starts the host on servers hub, lobby, lobby2 and survival and waits until the plug-in is enabled. */
    BungeeHost(File dir) throws IOException {
        this.dir = dir;
        String cp = Stream.of(System.getProperty("java.class.path").split(File.pathSeparator))
                .filter(e -> !CLASSES.getParentFile().equals(new File(e).getAbsoluteFile().getParentFile()))
                .collect(Collectors.joining(File.pathSeparator));
        process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", cp,
                "stubs.host.BungeeProxy", dir.getPath(), CLASSES.getPath(), "hub,lobby,lobby2,survival").redirectErrorStream(true).start();
        in = new PrintWriter(process.getOutputStream(), true, UTF_8);
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream(), UTF_8)).lines()
                .forEach(l -> out.append(l).append('\n')));
        reader.setDaemon(true);
        reader.start();
        await(0, "Enabled plugin ServerSwitchPro");
    }

    /** A work folder holding the bundled bungeeconfig.yml on the test database, with the given path/value pairs set. */
    static File configured(Object... pathValues) throws IOException {
        Map<String, Object> yml = new Yaml().load(Files.readString(new File(CLASSES, "bungeeconfig.yml").toPath()));
        Object[] db = {"database.ip", "127.0.0.1", "database.database", "serverswitch_test", "database.username", "ssp", "database.password", "ssp"};
        for (Object[] pairs : new Object[][] {db, pathValues}) {
            for (int i = 0; i < pairs.length; i += 2) {
                String[] keys = ((String) pairs[i]).split("\\.");
                Map<String, Object> section = yml;
                for (int k = 0; k < keys.length - 1; k++) {
                    section = cast(section.computeIfAbsent(keys[k], x -> new LinkedHashMap<String, Object>()));
                }
                section.put(keys[keys.length - 1], pairs[i + 1]);
            }
        }
        File dir = Files.createTempDirectory("bungee").toFile();
        File file = new File(dir, "plugins/ServerSwitchPro/bungeeconfig.yml");
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), new Yaml().dump(yml));
        return dir;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Object section) {
        return (Map<String, Object>) section;
    }

    /** Types a console line and returns what the host printed from then until {@code expect} appeared. */
    String send(String line, String expect) {
        int mark = out.length();
        in.println(line);
        return await(mark, expect);
    }

    String await(int from, String expect) {
        long end = System.currentTimeMillis() + 15000;
        while (!out.substring(from).contains(expect)) {
            assertTrue(System.currentTimeMillis() < end && process.isAlive(), () -> "no \"" + expect + "\" in:\n" + out.substring(from));
            sleep(20);
        }
        return out.substring(from);
    }

    String output() {
        return out.toString();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() throws InterruptedException {
        in.println("stop");
        if (!process.waitFor(15, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
    }
}
