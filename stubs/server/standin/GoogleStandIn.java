// Stand-in for Google's geocoding and directions web APIs (https://maps.googleapis.com/maps/api/geocode/json
// and /maps/api/directions/json), served over HTTPS with the keystore named by the system property
// stubs.keystore. Geocoding works both ways over the street table stubs/data/streets.csv; directions give
// the straight-line distance and its time at a fixed speed.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

final class GoogleStandIn implements HttpHandler {
    private static final double SPEED = 30 / 3.6;        // metres per second (30 km/h)
    private static final double REVERSE_RANGE = 5000;    // metres: farther from every street gives ZERO_RESULTS

    private final List<String[]> streets = new ArrayList<>(); // name, number, postal code, city, lat, lng

    private GoogleStandIn() throws IOException {
        List<String> lines = Files.readAllLines(Paths.get(StandIns.dataFile("streets.csv")), StandardCharsets.UTF_8);
        for (String line : lines.subList(1, lines.size()))
            if (!line.trim().isEmpty()) streets.add(line.split(","));
    }

    static HttpServer create() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance(new File(System.getProperty("stubs.keystore", "target/stubs-keystore.jks")), password);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        // Sets up the JDK's TLS tables now, before Robolectric puts Conscrypt first among the providers.
        ssl.createSSLEngine();
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        return StandIns.serve(server, new GoogleStandIn());
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> q = StandIns.query(ex);
            JSONObject out;
            switch (ex.getRequestURI().getPath()) {
                case "/maps/api/geocode/json":
                    // No key parameter is read or checked, unlike Google's web APIs, which answer
                    // REQUEST_DENIED without a valid key.
                    out = q.containsKey("latlng") ? reverse(q.get("latlng")) : search(q.getOrDefault("address", ""));
                    break;
                case "/maps/api/directions/json":
                    out = directions(q.get("origin"), q.get("destination"));
                    break;
                default:
                    StandIns.send(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
                    return;
            }
            StandIns.json(ex, 200, out.toString());
        } catch (Exception e) {
            e.printStackTrace();
            StandIns.json(ex, 500, "{\"status\":\"UNKNOWN_ERROR\"}");
        } finally {
            ex.close();
        }
    }

    // "lat,lng" -> {lat, lng}, or null when it is not a point.
    private static double[] point(String text) {
        try {
            String[] parts = text.split(",");
            return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String fold(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
    }

    private static JSONObject results(List<String[]> found) throws Exception {
        JSONArray list = new JSONArray();
        for (String[] s : found) list.put(result(s));
        return new JSONObject().put("results", list).put("status", found.isEmpty() ? "ZERO_RESULTS" : "OK");
    }

    private static JSONObject result(String[] s) throws Exception {
        JSONArray components = new JSONArray().put(component(s[1], "street_number")).put(component(s[0], "route"))
                .put(component(s[3], "locality", "political")).put(component(s[2], "postal_code"));
        JSONObject location = new JSONObject().put("lat", Double.parseDouble(s[4])).put("lng", Double.parseDouble(s[5]));
        return new JSONObject().put("address_components", components)
                .put("formatted_address", s[0] + ", " + s[1] + ", " + s[2] + " " + s[3] + ", España")
                .put("geometry", new JSONObject().put("location", location))
                .put("types", new JSONArray().put("street_address"));
    }

    private static JSONObject component(String name, String... types) throws Exception {
        JSONArray list = new JSONArray();
        for (String type : types) list.put(type);
        return new JSONObject().put("long_name", name).put("short_name", name).put("types", list);
    }

    private JSONObject reverse(String latlng) throws Exception {
        double[] p = point(latlng);
        String[] nearest = null;
        double best = REVERSE_RANGE;
        for (String[] s : streets) {
            double d = p == null ? Double.MAX_VALUE : StandIns.distance(p[0], p[1], Double.parseDouble(s[4]), Double.parseDouble(s[5]));
            // Reverse geocoding gives at most one result, the nearest listed street within 5000 m,
            // while Google usually returns several results of different types for one point.
            if (d <= best) {
                best = d;
                nearest = s;
            }
        }
        List<String[]> found = new ArrayList<>();
        if (nearest != null) found.add(nearest);
        return results(found);
    }

    private JSONObject search(String address) throws Exception {
        String text = fold(address);
        List<String[]> found = new ArrayList<>();
        for (String[] s : streets)
            if (!text.isEmpty() && fold(s[0]).contains(text)) found.add(s);
        return results(found);
    }

    private static JSONObject directions(String origin, String destination) throws Exception {
        // Only "lat,lng" text counts; an address, a place ID or a missing parameter gives
        // ZERO_RESULTS here, while Google geocodes addresses.
        double[] from = point(String.valueOf(origin)), to = point(String.valueOf(destination));
        JSONArray routes = new JSONArray();
        if (from != null && to != null) {
            long metres = Math.round(StandIns.distance(from[0], from[1], to[0], to[1]));
            // Time is the straight-line distance at a fixed 30 km/h, not a road route as Google
            // gives; e.g. 5000 m gives round(5000 / 8.333) = 600 s, shown as "10 min".
            long seconds = Math.round(metres / SPEED);
            JSONObject leg = new JSONObject()
                    .put("distance", new JSONObject().put("value", metres).put("text", String.format(Locale.ROOT, "%.1f km", metres / 1000.0)))
                    .put("duration", new JSONObject().put("value", seconds).put("text", Math.max(1, Math.round(seconds / 60.0)) + " min"))
                    .put("start_location", new JSONObject().put("lat", from[0]).put("lng", from[1]))
                    .put("end_location", new JSONObject().put("lat", to[0]).put("lng", to[1]));
            routes.put(new JSONObject().put("legs", new JSONArray().put(leg)));
        }
        return new JSONObject().put("routes", routes).put("status", routes.length() > 0 ? "OK" : "ZERO_RESULTS");
    }
}
