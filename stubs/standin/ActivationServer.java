package standin;

import com.codecs.common.Builder;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the product's activation (licence) server, for runs and tests on this machine. It
 * listens on loopback and always refuses: "invalid code" (result 2) by default, or, when a caller
 * asks, as expired (result 0) or as update required (an update URL whose file it serves itself).
 * It never answers "activated". It speaks plain JSON like the com.codecs.common.Builder stand-in,
 * and start() points that Builder at it.
 */
public final class ActivationServer {
    /** The bodies of the POST requests received, as sent. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    private volatile int result = 2;
    private volatile String message;
    private volatile byte[] update;

    private ActivationServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        System.setProperty(Builder.ADDRESS_PROPERTY, url("/"));
    }

    public static ActivationServer start() throws IOException {
        return new ActivationServer();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Refuses as an invalid code, with the given message (null for none). */
    public void refuseAsInvalid(String message) {
        this.result = 2;
        this.message = message;
    }

    /** Refuses as expired, with the given message. */
    public void refuseAsExpired(String message) {
        this.result = 0;
        this.message = message;
    }

    /** Refuses as update required, serving the given file at its update URL. */
    public void requireUpdate(byte[] file) {
        this.update = file;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        if ("GET".equals(exchange.getRequestMethod()) && update != null) {
            body = update;
        } else {
            requests.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            Map<String, Object> reply = new LinkedHashMap<>();
            reply.put("result", result);
            if (message != null) {
                reply.put(result == 0 ? "expirationMessage" : "invalidMessage", message);
            }
            if (update != null) {
                reply.put("updateUrl", url("/update.apk"));
            }
            body = new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
