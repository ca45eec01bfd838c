/*
 * Runs a small HTTP server on a free loopback port that logs every request, on any path, as its
 * path, a space and its UTF-8 body, and answers each with status 200 and the current reply text.
 * Tests pass url(path) to the code under test as a target, then call await to block until a
 * matching request has been logged. The static get and freePort helpers do not use the receiver's
 * server.
 */
package me.jaltarel.serverSwitchPro.features;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import me.jaltarel.serverSwitchPro.TestServer;

/** An HTTP receiver on 127.0.0.1 keeping "path body" of each request and answering {@link #reply}; and HTTP helpers. */
final class Receiver implements AutoCloseable {
    /**
     * Handler threads append while the test thread streams over the list, so copy-on-write
     * iteration avoids ConcurrentModificationException.
     */
    final List<String> received = new CopyOnWriteArrayList<>();
    /**
     * Volatile so a reply set by the test thread is seen by the server's handler thread.
     */
    volatile String reply = "{}";
    private final HttpServer http;

    Receiver() throws IOException {
        // Port 0 makes the system pick a free port, which url reads back afterwards.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            received.add(exchange.getRequestURI().getPath() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            // The length is the byte count, so the default "{}" sends 2.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    /** The first request containing the text, waiting for it. */
    String await(String text) throws Exception {
        TestServer.await(() -> received.stream().anyMatch(r -> r.contains(text)));
        // The list only grows, so after the wait a match exists and findFirst returns the earliest
        // one logged.
        return received.stream().filter(r -> r.contains(text)).findFirst().orElseThrow();
    }

    @Override
    public void close() {
        http.stop(0);
    }

    /** "status body" of a GET, with the Authorization header when not null. */
    static String get(String url, String authorization) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (authorization != null) {
            connection.setRequestProperty("Authorization", authorization);
        }
        int status = connection.getResponseCode();
        // HttpURLConnection throws on getInputStream for statuses of 400 and above, so the error
        // stream is read instead.
        var in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        return status + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    static int freePort() throws IOException {
        // The socket closes when the try block exits, which frees the port for the caller to bind.
        try (var socket = new java.net.ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
