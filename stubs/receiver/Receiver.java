// Stand-in for the collector server that Beacon posts to (the real one is not here).
// Usage: Receiver <port>. Listens on 127.0.0.1: POST /v1/fp with a JSON object whose "pk" is not
// empty gets 200 and its body is printed; any other body gets 400; other paths get 404.
package receiver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class Receiver {
    /** Every accepted body, in arrival order. */
    public static final BlockingQueue<String> RECEIVED = new LinkedBlockingQueue<>();

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("receiver listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the receiver on the loopback port given; 0 picks a free one. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", Receiver::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod()) || !"/v1/fp".equals(exchange.getRequestURI().getPath())) {
            reply(exchange, 404, "{\"error\":\"not_found\"}");
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonNode json;
        try {
            json = MAPPER.readTree(body);
        } catch (IOException e) {
            json = null;
        }
        if (json == null || !json.isObject() || json.path("pk").asText("").isEmpty()) {
            reply(exchange, 400, "{\"error\":\"bad_fingerprint\"}");
            return;
        }
        System.out.println("POST /v1/fp " + body);
        RECEIVED.add(body);
        reply(exchange, 200, "{\"ok\":true}");
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
