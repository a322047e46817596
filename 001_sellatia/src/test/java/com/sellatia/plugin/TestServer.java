/*
 * Serves a test over HTTP on a loopback port that the system picks. Each POST has its URL-encoded
 * body parsed into a map, with its request URI added under "path". The map is queued in posts, and
 * the request is answered with the current reply and status. Any other method gets the picture
 * bytes with status 200. Tests set reply and status before they trigger a request, hand baseUrl to
 * the app as its base_url, and poll posts afterwards. idleUntil lets the main looper deliver the
 * app's callbacks while the test waits.
 */
package com.sellatia.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import okio.Okio;

/**
 * The plug-in's server for a test, on 127.0.0.1: a form post gets the reply with the status and is
 * recorded with its path; any other request gets the picture.
 */
public class TestServer {
    /**
     * The server's thread fills this queue and the test thread reads it, hence a blocking queue;
     * poll returns null when nothing was posted.
     */
    public final BlockingQueue<Map<String, String>> posts = new LinkedBlockingQueue<>();
    public volatile String reply = "";
    public volatile int status = 200;
    private final HttpServer server;

    public TestServer(byte[] picture) throws IOException {
        // Port 0 lets the system choose a free port, which baseUrl reads back from the bound
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = picture;
            int code = 200;
            if ("POST".equals(exchange.getRequestMethod())) {
                Map<String, String> form = new HashMap<>();
                form.put("path", exchange.getRequestURI().toString());
                for (String pair : Okio.buffer(Okio.source(exchange.getRequestBody())).readUtf8().split("&")) {
                    String[] keyValue = pair.split("=", 2);
                    // A key that is sent twice keeps the last value put into the map.
                    form.put(URLDecoder.decode(keyValue[0], "UTF-8"), URLDecoder.decode(keyValue[1], "UTF-8"));
                }
                posts.add(form);
                body = reply.getBytes("UTF-8");
                code = status;
            }
            // With HttpServer a length of 0 means a chunked body of any length, which here is the
            // empty reply.
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        // A delay of 0 closes at once, so a test that stops the server mid-test makes later
        // requests fail to connect.
        server.stop(0);
    }

    /**
     * Runs the main looper until done holds, for at most ten seconds.
     */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // 1000 rounds of a 10 ms sleep plus 10 ms of looper time bound the wait near ten seconds;
        // reaching the limit returns without error, so callers assert afterwards.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }
}
