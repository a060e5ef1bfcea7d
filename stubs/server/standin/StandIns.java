// Starts the stand-ins for the servers the app calls and cannot reach here: its own backend
// (BackendStandIn, http on 127.0.0.1:7551) and Google's geocoding and directions web APIs
// (GoogleStandIn, https on 127.0.0.1:443). Shared helpers of both live here.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class StandIns {
    static final int BACKEND_PORT = 7551;
    private static boolean started;

    private StandIns() {
    }

    public static synchronized void start() {
        if (started) return;
        try {
            try {
                BackendStandIn.create();
            } catch (BindException e) {
                // already running, started under another class loader
            }
            try {
                GoogleStandIn.create();
            } catch (BindException e) {
                // already running, started under another class loader
            }
        } catch (Exception e) {
            throw new IllegalStateException("stand-ins: " + e, e);
        }
        started = true;
    }

    // Forgets users, sessions and services and reseeds taxis and promo codes (over HTTP, so it
    // reaches the running backend whichever class loader started it).
    public static void reset() {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + BACKEND_PORT + "/control/reset").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.getOutputStream().close();
            int status = c.getResponseCode();
            c.getInputStream().close();
            c.disconnect();
            if (status != 200) throw new IllegalStateException("reset: " + status);
        } catch (IOException e) {
            throw new IllegalStateException("reset: " + e, e);
        }
    }

    static HttpServer serve(HttpServer server, HttpHandler handler) {
        server.createContext("/", handler);
        server.setExecutor(Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "standin-" + server.getAddress().getPort());
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server;
    }

    static String dataFile(String name) {
        return System.getProperty("stubs.dir", "stubs") + "/data/" + name;
    }

    static Map<String, String> query(HttpExchange ex) {
        return form(ex.getRequestURI().getRawQuery());
    }

    static Map<String, String> form(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) map.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    static String bodyText(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static JSONObject body(HttpExchange ex) throws Exception {
        String text = bodyText(ex).trim();
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    static void json(HttpExchange ex, int status, String json) throws IOException {
        send(ex, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    // Great-circle distance in metres.
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // Haversine on a sphere of radius 6,371,000 m, so distances and the times derived from
        // them follow the straight line, not roads as Google measures them.
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
