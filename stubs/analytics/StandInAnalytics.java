/*
 * Stand-in for the analytics service (http://analytics.example/api/Analytics), which is not part of
 * this project: a plain HTTP server on 127.0.0.1:80 that prints each JSON body posted to it.
 *
 * Usage: java stubs/analytics/StandInAnalytics.java
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class StandInAnalytics {

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/api/Analytics", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("[analytics] " + exchange.getRequestMethod() + " " + body);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("[analytics] listening on 127.0.0.1:80");
    }
}
