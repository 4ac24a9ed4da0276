/*
 * Stand-in for the app's backend, on 127.0.0.1 only. It keeps trips in memory and serves files
 * from one folder:
 *   POST /trips?mobile=&clientTripId=&tripCode=&authToken=   a passenger's trip, waiting for a driver
 *   GET  /trips/status?mobile=&clientTripId=&tripCode=      with Authorization: Bearer authToken:
 *        200 {"status":"waiting"} or {"status":"accepted"}, 401 for another token, 404 for no such trip
 *   POST /trips/accept?clientTripId=  (or tripCode=)         a driver accepts the trip
 *   GET  /files/name                                          the file, or 404
 * Run: java -cp target/classes backend.Backend [port] [folder]
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Backend {
    public final HttpServer server;
    public final File folder;
    /** Each trip is kept under its client trip id and under its trip code. */
    public final Map<String, Trip> trips = new ConcurrentHashMap<>();

    public static final class Trip {
        public final String mobile;
        public final String authToken;
        public volatile String status = "waiting";

        Trip(String mobile, String authToken) {
            this.mobile = mobile;
            this.authToken = authToken;
        }
    }

    public Backend(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void addTrip(String mobile, String clientTripId, String tripCode, String authToken) {
        Trip trip = new Trip(mobile, authToken);
        for (String key : new String[]{clientTripId, tripCode}) {
            if (key != null && !key.isEmpty()) {
                trips.put(key, trip);
            }
        }
    }

    public boolean accept(String tripKey) {
        Trip trip = tripKey == null ? null : trips.get(tripKey);
        if (trip != null) {
            trip.status = "accepted";
        }
        return trip != null;
    }

    public void stop() {
        server.stop(0);
    }

    void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int split = pair.indexOf('=');
                if (split > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, split), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8));
                }
            }
        }
        String path = exchange.getRequestURI().getPath();
        String post = exchange.getRequestMethod().equals("POST") ? path : "";
        if (post.equals("/trips")) {
            addTrip(query.get("mobile"), query.get("clientTripId"), query.get("tripCode"), query.get("authToken"));
            answer(exchange, 201, "{\"status\":\"waiting\"}");
        } else if (post.equals("/trips/accept")) {
            boolean accepted = accept(query.get("clientTripId")) || accept(query.get("tripCode"));
            answer(exchange, accepted ? 200 : 404, accepted ? "{\"status\":\"accepted\"}" : "{}");
        } else if (path.equals("/trips/status")) {
            String clientTripId = query.getOrDefault("clientTripId", "");
            Trip trip = trips.get(clientTripId.isEmpty() ? query.getOrDefault("tripCode", "") : clientTripId);
            if (trip == null || !trip.mobile.equals(query.get("mobile"))) {
                answer(exchange, 404, "{}");
            } else if (!("Bearer " + trip.authToken).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                answer(exchange, 401, "{}");
            } else {
                answer(exchange, 200, "{\"status\":\"" + trip.status + "\"}");
            }
        } else if (path.startsWith("/files/") && new File(folder, path.substring(7)).isFile()) {
            byte[] body = Files.readAllBytes(new File(folder, path.substring(7)).toPath());
            exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            send(exchange, 200, body);
        } else {
            answer(exchange, 404, "{}");
        }
    }

    static void answer(HttpExchange exchange, int status, String json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, status, json.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        Backend backend = new Backend(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                new File(args.length > 1 ? args[1] : "."));
        System.out.println("Backend stand-in at " + backend.url("/"));
    }
}
