/*
 * Stand-in for the portal www.portal.example, which can't be had here (see README). It serves the one
 * page that the app's own code fetches, mobile_msg_json.html: the JSON array of the messages it holds
 * for the device named by mei ([] for a device with none). Messages reach it
 * through addMessage. It listens on loopback, and useAsProxy() points Java's HTTP proxy settings at it,
 * so that the app's requests for http://www.portal.example/... reach it with no change to their URLs.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class PortalStandIn {
    private final HttpServer server;
    private final Map<String, JSONArray> messages = new HashMap<>();

    public PortalStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public synchronized void addMessage(String mei, String id, String title, String name, String say, String num, String kind)
            throws JSONException {
        messages.computeIfAbsent(mei, device -> new JSONArray()).put(new JSONObject()
                .put("id", id).put("title", title).put("name", name).put("say", say).put("num", num).put("kind", kind));
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = null;
        if ("/mobile_msg_json.html".equals(exchange.getRequestURI().getPath())) {
            body = messagesFor(parameter(exchange.getRequestURI().getRawQuery(), "mei"));
        }
        byte[] bytes = (body == null ? "not found" : body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body == null ? "text/plain" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized String messagesFor(String mei) {
        JSONArray held = messages.get(mei);
        return held == null ? "[]" : held.toString();
    }

    private static String parameter(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0 && name.equals(pair.substring(0, equals))) {
                    return URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }
}
