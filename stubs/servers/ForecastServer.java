/*
 * Small working replacement for the weather forecast server (5-day / 3-hour forecast JSON), which
 * can't be reached here. It listens on loopback and answers a GET with lat and lon by the forecast
 * that it was given for the nearest place; a request without them is refused (400).
 */
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ForecastServer {
    private final HttpServer server;
    private final List<Object[]> forecasts = new CopyOnWriteArrayList<>();

    public ForecastServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The endpoint, for the app's forecast setting. */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/forecast";
    }

    /** The forecast JSON that this server holds for the place lat, lon, in place of an earlier one. */
    public void put(double lat, double lon, String json) {
        forecasts.removeIf(f -> (double) f[0] == lat && (double) f[1] == lon);
        forecasts.add(new Object[]{lat, lon, json});
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) query.put(kv[0], kv[1]);
            }
        }
        String answer = null;
        int status = 400;
        try {
            double lat = Double.parseDouble(query.get("lat"));
            double lon = Double.parseDouble(query.get("lon"));
            double best = Double.MAX_VALUE;
            status = 404;
            for (Object[] f : forecasts) {
                double d = Math.pow((double) f[0] - lat, 2) + Math.pow((double) f[1] - lon, 2);
                if (d < best) {
                    best = d;
                    answer = (String) f[2];
                    status = 200;
                }
            }
        } catch (NullPointerException | NumberFormatException e) {
            answer = "{\"message\":\"lat and lon are required\"}";
        }
        if (answer == null) answer = "{\"message\":\"no forecast\"}";
        respond(exchange, status, answer);
    }

    static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
