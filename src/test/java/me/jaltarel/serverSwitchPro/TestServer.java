package me.jaltarel.serverSwitchPro;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Comparator;
import java.util.concurrent.Callable;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;

import stubs.host.BackendServer;

/**
 * The backend plug-in in the stand-in server (stubs.host.BackendServer), loaded from target/classes in a
 * temporary folder, with the bundled config.yml pointed at MariaDB, server name "lobby", and any overrides;
 * and the tests' shared checks: the test database, bounded waits, printed lines, loaded modules.
 */
public final class TestServer implements AutoCloseable {
    public static final String DB_URL = "jdbc:mysql://127.0.0.1:3306/serverswitch_test?useSSL=false&allowPublicKeyRetrieval=true";
    public final Path dir;
    public final BackendServer host;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    private TestServer(Path dir) {
        this.dir = dir;
        this.host = new BackendServer(dir.toFile(), new PrintStream(printed, true, StandardCharsets.UTF_8));
    }

    /**
     * Starts the server; overrides are pairs of a config path and its value, e.g.
     * {@code start("features.statistics.enabled", true, "messages.kick", "Use the proxy")}.
     */
    public static TestServer start(Object... overrides) throws Exception {
        File classes = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(classes, "config.yml"));
        Object[] defaults = {"server.servername", "lobby", "database.ip", "127.0.0.1", "database.port", 3306,
            "database.database", "serverswitch_test", "database.username", "ssp", "database.password", "ssp"};
        for (Object[] pairs : new Object[][] {defaults, overrides}) {
            for (int i = 0; i < pairs.length; i += 2) {
                config.set((String) pairs[i], pairs[i + 1]);
            }
        }
        TestServer server = new TestServer(Files.createTempDirectory("backend"));
        config.save(server.dir.resolve("plugins/ServerSwitchPro/config.yml").toFile());
        server.host.load(classes);
        return server;
    }

    /** Runs console lines and returns what was printed while they ran. */
    public String run(String... lines) throws Exception {
        int from = output().length();
        for (String line : lines) {
            host.handle(line);
        }
        return output().substring(from);
    }

    /** Everything printed since the start. */
    public String output() {
        return printed.toString(StandardCharsets.UTF_8);
    }

    /** Runs one SQL statement on the test database, values bound as parameters; a query's first column of its first row as text, else null. */
    public static String sql(String sql, Object... params) throws Exception {
        try (Connection connection = DriverManager.getConnection(DB_URL, "ssp", "ssp");
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            ResultSet rows = statement.execute() ? statement.getResultSet() : null;
            return rows != null && rows.next() ? rows.getString(1) : null;
        }
    }

    /** Drops the tables named prefix_..., so a test starts from empty feature tables. */
    public static void dropTables(String prefix) throws Exception {
        for (String table; (table = sql("SELECT table_name FROM information_schema.tables WHERE table_schema = DATABASE() AND table_name LIKE ?", prefix + "\\_%")) != null; ) {
            sql("DROP TABLE `" + table + "`");
        }
    }

    /** Waits up to 75 seconds for the condition (modules write on background threads). */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 75_000; !condition.call(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) {
                fail("not within 75 s");
            }
        }
    }

    /** Runs the console line until what it prints contains the text and returns that print. */
    public static String awaitPrinted(TestServer server, String line, String text) throws Exception {
        String[] out = {""};
        await(() -> (out[0] = server.run(line)).contains(text));
        return out[0];
    }

    public static void assertPrinted(String out, String... expected) {
        for (String text : expected) {
            assertTrue(out.contains(text), "missing: " + text + "\n--- printed:\n" + out);
        }
    }

    /** The running plug-in's loaded feature module, as the plug-in manager hands out the plug-in. */
    @SuppressWarnings("unchecked")
    public static <T> T module(String name) {
        return (T) ((Main) Bukkit.getPluginManager().getPlugin("ServerSwitchPro")).getFeatureManager().getFeature(name);
    }

    /** Stops the server and deletes its folder. */
    @Override
    public void close() throws Exception {
        host.stop();
        try (var paths = Files.walk(dir)) {
            paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }
}
