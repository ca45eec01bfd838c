package me.jaltarel.serverSwitchPro.features;

import static org.junit.jupiter.api.Assertions.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import me.jaltarel.api.ServerSwitchProAPI;
import me.jaltarel.serverSwitchPro.TestServer;

/** An HTTP receiver on 127.0.0.1 keeping "path body" of each request and answering {@link #reply}; and the feature tests' helpers. */
final class Receiver implements AutoCloseable {
    final List<String> received = new CopyOnWriteArrayList<>();
    volatile String reply = "{}";
    private final HttpServer http;

    Receiver() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            received.add(exchange.getRequestURI().getPath() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    /** The first request containing the text, waiting up to the seconds. */
    String await(String text, int seconds) throws Exception {
        Receiver.await(seconds, () -> received.stream().anyMatch(r -> r.contains(text)));
        return received.stream().filter(r -> r.contains(text)).findFirst().orElseThrow();
    }

    @Override
    public void close() {
        http.stop(0);
    }

    /** Waits up to the seconds for the condition. */
    static void await(int seconds, Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + seconds * 1000L; !condition.call(); Thread.sleep(100)) {
            if (System.currentTimeMillis() > end) {
                fail("not within " + seconds + " s");
            }
        }
    }

    /** The first column of the query's first row, or null. */
    static Object value(String sql, Object... params) throws Exception {
        try (var connection = DriverManager.getConnection(TestServer.DB_URL, "ssp", "ssp"); var statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            ResultSet rows = statement.executeQuery();
            return rows.next() ? rows.getObject(1) : null;
        }
    }

    /** Drops this test's feature tables (those named prefix_...), so each run starts empty. */
    static void dropTables(String prefix) throws Exception {
        for (Object table; (table = value("SELECT table_name FROM information_schema.tables WHERE table_schema = DATABASE() AND table_name LIKE ?", prefix + "\\_%")) != null; ) {
            TestServer.sql("DROP TABLE `" + table + "`");
        }
    }

    /** The feature module as another plug-in reaches it. */
    @SuppressWarnings("unchecked")
    static <T> T module(String name) {
        return (T) ServerSwitchProAPI.getInstance().getFeatureControl().getFeatureModule(name);
    }

    /** "status body" of a GET, with the Authorization header when not null. */
    static String get(String url, String authorization) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (authorization != null) {
            connection.setRequestProperty("Authorization", authorization);
        }
        int status = connection.getResponseCode();
        var in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        return status + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    static int freePort() throws IOException {
        try (var socket = new java.net.ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
