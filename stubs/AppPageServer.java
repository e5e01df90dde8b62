/*
 * Stand-in for the app page server: answers GET /index.html with the page it is given, and 404
 * while it has none or for any other path.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class AppPageServer {
    private final HttpServer server;
    private volatile String page;

    public AppPageServer(String page) throws IOException {
        this.page = page;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void setPage(String page) {
        this.page = page;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String current = page;
        boolean found = current != null && "GET".equals(exchange.getRequestMethod())
                && "/index.html".equals(exchange.getRequestURI().getPath());
        byte[] answer = (found ? current : "not found").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(found ? 200 : 404, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }
}
