/*
 * Serves byte arrays over HTTP on the loopback address. put and putSlow store a body, content type
 * and slow flag under "/" plus the name, and return its URL. handle answers each request from
 * those maps. All slow bodies share one one-shot latch, so a single release() or close() frees
 * every held response and later slow requests are no longer held.
 */
package com.caldedex.koplojaranan;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The host of the audio files: an HTTP server on 127.0.0.1 that serves the files a test puts.
 * A slow file sends its first half, then waits for release() before the rest.
 */
final class LocalServer implements AutoCloseable {

    private final HttpServer server;
    /**
     * Concurrent maps, because put runs on the test thread while handle reads on pool threads.
     */
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private final Map<String, String> types = new ConcurrentHashMap<>();
    private final Map<String, Boolean> slow = new ConcurrentHashMap<>();
    private final CountDownLatch gate = new CountDownLatch(1);

    LocalServer() throws IOException {
        // Port 0 lets the system choose a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        // Each request gets its own pool thread, so a response waiting on the gate does not block
        // others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String put(String name, byte[] body, String type) {
        bodies.put("/" + name, body);
        types.put("/" + name, type);
        return url(name);
    }

    String putSlow(String name, byte[] body) {
        slow.put("/" + name, true);
        return put(name, body, "audio/mpeg");
    }

    String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    void release() {
        gate.countDown();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = bodies.get(path);
        if (body == null) {
            // Unknown paths get 404 with length -1, meaning no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", types.get(path));
        // Content-Length is the full size even for a slow body, so the client waits for the rest.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // For an 80000-byte slow body, 40000 bytes go out first and 40000 after release.
            int half = slow.containsKey(path) ? body.length / 2 : body.length;
            out.write(body, 0, half);
            out.flush();
            if (half < body.length) {
                // After a 20-second wait without release, the rest is sent anyway.
                gate.await(20, TimeUnit.SECONDS);
                out.write(body, half, body.length - half);
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and the response ends short of Content-Length.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() {
        release();
        server.stop(0);
    }
}
