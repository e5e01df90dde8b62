/*
 * Stand-in for the attendance server: takes POST /api/sync/{key} with
 * {"buttons":{...},"records":[...]}, keeps the records per key and answers 200; a body that is not
 * that JSON gets 400, and anything else 404.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AttendanceServer {
    private final HttpServer server;
    private final Map<String, List<JSONObject>> records = new ConcurrentHashMap<>();

    public AttendanceServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/sync/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The records received so far for a key, in arrival order. */
    public List<JSONObject> records(String key) {
        return records.getOrDefault(key, new ArrayList<>());
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String key = exchange.getRequestURI().getPath().substring("/api/sync/".length());
        int status = 404;
        if ("POST".equals(exchange.getRequestMethod()) && !key.isEmpty() && !key.contains("/")) {
            status = 200;
            try {
                JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                body.getJSONObject("buttons");
                JSONArray list = body.getJSONArray("records");
                List<JSONObject> received = new ArrayList<>();
                for (int i = 0; i < list.length(); i++) {
                    received.add(list.getJSONObject(i));
                }
                records.computeIfAbsent(key, k -> new ArrayList<>()).addAll(received);
            } catch (Exception e) {
                status = 400;
            }
        }
        byte[] answer = (status == 200 ? "{\"ok\":true}" : "{\"ok\":false}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }
}
