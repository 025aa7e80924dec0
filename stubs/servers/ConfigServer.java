/*
 * Small working replacement for the app's config server, which can't be reached here. It listens on
 * loopback, keeps each posted config under its FcmToken (a body without one is refused, 400) and
 * shows what it holds on GET. While down, it answers 503 to everything.
 */
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

public final class ConfigServer {
    private final HttpServer server;
    private final Map<String, JSONObject> held = new TreeMap<>();
    public volatile boolean down;

    public ConfigServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The endpoint, for the app's config setting. */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/config";
    }

    /** Each held config by its FcmToken. */
    public synchronized Map<String, JSONObject> held() {
        return new TreeMap<>(held);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (down) {
            ForecastServer.respond(exchange, 503, "{}");
            return;
        }
        if (!exchange.getRequestMethod().equals("POST")) {
            ForecastServer.respond(exchange, 200, new JSONObject(held()).toString());
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            JSONObject config = new JSONObject(body);
            synchronized (this) {
                held.put(config.getString("FcmToken"), config);
            }
            ForecastServer.respond(exchange, 200, "{\"result\":\"ok\"}");
        } catch (JSONException e) {
            ForecastServer.respond(exchange, 400, "{\"message\":\"FcmToken is required\"}");
        }
    }
}
