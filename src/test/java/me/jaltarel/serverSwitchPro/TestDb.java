package me.jaltarel.serverSwitchPro;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.bukkit.Bukkit;

/** The backend tests' checks: the test database, bounded waits for background writes, printed lines, loaded modules. */
final class TestDb {
    private TestDb() {
    }

    /** The first column of the query's first row as an int, 0 without a row. */
    static int count(String sql, Object... params) throws Exception {
        try (Connection connection = DriverManager.getConnection(TestServer.DB_URL, "ssp", "ssp");
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            ResultSet rows = statement.executeQuery();
            return rows.next() ? rows.getInt(1) : 0;
        }
    }

    /** Drops the tables named prefix_..., so a test starts from empty feature tables. */
    static void dropTables(String prefix) throws Exception {
        try (Connection connection = DriverManager.getConnection(TestServer.DB_URL, "ssp", "ssp"); var statement = connection.createStatement()) {
            ResultSet rows = statement.executeQuery("SELECT table_name FROM information_schema.tables WHERE table_schema = DATABASE() AND table_name LIKE '" + prefix + "\\_%'");
            List<String> tables = new ArrayList<>();
            while (rows.next()) {
                tables.add(rows.getString(1));
            }
            if (!tables.isEmpty()) {
                statement.executeUpdate("DROP TABLE " + String.join(", ", tables));
            }
        }
    }

    /** Waits up to ten seconds for the condition (modules write on background threads). */
    static void await(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10_000; !condition.call(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) {
                fail("not within 10 s");
            }
        }
    }

    /** Runs the console line until what it prints contains the text (up to ten seconds) and returns that print. */
    static String awaitPrinted(TestServer server, String line, String text) throws Exception {
        String[] out = {""};
        await(() -> (out[0] = server.run(line)).contains(text));
        return out[0];
    }

    static void assertPrinted(String out, String... expected) {
        for (String text : expected) {
            assertTrue(out.contains(text), "missing: " + text + "\n--- printed:\n" + out);
        }
    }

    /** The running plug-in's loaded feature module, as the plug-in manager hands out the plug-in. */
    @SuppressWarnings("unchecked")
    static <T> T feature(String name) {
        return (T) ((Main) Bukkit.getPluginManager().getPlugin("ServerSwitchPro")).getFeatureManager().getFeature(name);
    }
}
