package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the SDK's server: a loopback HTTP server whose data live in memory, seeded from
 * stubs/host/seed.json. Each SDK part has its paths in a routes class registered in the constructor.
 */
public final class NakamapServer {

    /** The in-memory data: top-level arrays of records ("users", "groups", ...). */
    public final JSONObject data;
    private final HttpServer http;
    private final List<Object[]> routes = new ArrayList<Object[]>();

    public interface Handler {
        /** A JSONObject or JSONArray is sent as JSON, a String as HTML. */
        Object handle(Request request) throws Exception;
    }

    /** An error answer: the status and {"error": [message]}. */
    public static final class Fail extends RuntimeException {
        final int status;

        public Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public NakamapServer() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/host/seed.json")), StandardCharsets.UTF_8));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::serve);
        CoreRoutes.register(this);
        BridgeRoutes.register(this);
        CommunityRoutes.register(this);
        ContactsRoutes.register(this);
        ProfileRoutes.register(this);
        ChatViewRoutes.register(this);
        http.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Adds a path: method and a regular expression of the whole path (its groups are Request.group). */
    public void route(String method, String pathPattern, Handler handler) {
        routes.add(new Object[] { method, Pattern.compile(pathPattern), handler });
    }

    public JSONArray list(String key) throws JSONException {
        return list(data, key);
    }

    /** The record's array under key, made empty when it has none. */
    public static JSONArray list(JSONObject record, String key) throws JSONException {
        JSONArray array = record.optJSONArray(key);
        if (array == null) {
            record.put(key, array = new JSONArray());
        }
        return array;
    }

    /** The record of list key whose field equals value; 404 when there is none. */
    public JSONObject find(String key, String field, String value) throws JSONException {
        JSONArray array = list(key);
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).optString(field).equals(value)) {
                return array.getJSONObject(i);
            }
        }
        throw new Fail(404, key + " " + value + " not found");
    }

    public final class Request {
        public final String path;
        public final Map<String, String> params;
        final Matcher matcher;

        Request(String path, Map<String, String> params, Matcher matcher) {
            this.path = path;
            this.params = params;
            this.matcher = matcher;
        }

        public String group(int i) {
            return matcher.group(i);
        }

        /** The parameter, or fallback when it is missing or empty. */
        public String param(String key, String fallback) {
            String value = params.get(key);
            return value == null || value.isEmpty() ? fallback : value;
        }

        /** The token check: the user whose token the request carries, else 401. */
        public JSONObject user() throws JSONException {
            String token = params.get("token");
            JSONArray users = list("users");
            for (int i = 0; token != null && i < users.length(); i++) {
                if (token.equals(users.getJSONObject(i).optString("token"))) {
                    return users.getJSONObject(i);
                }
            }
            throw new Fail(401, "invalid token");
        }
    }

    private static void parse(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        String type = "application/json";
        String body;
        try {
            Map<String, String> params = new HashMap<String, String>();
            parse(exchange.getRequestURI().getRawQuery(), params);
            parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Object result = null;
            boolean found = false;
            synchronized (this) {
                for (Object[] route : routes) {
                    Matcher m = ((Pattern) route[1]).matcher(path);
                    if (route[0].equals(method) && m.matches()) {
                        found = true;
                        result = ((Handler) route[2]).handle(new Request(path, params, m));
                        break;
                    }
                }
            }
            if (!found) {
                throw new Fail(404, "no path " + method + " " + path);
            }
            if (result instanceof String) {
                type = "text/html; charset=utf-8";
            }
            body = String.valueOf(result);
        } catch (Exception e) {
            status = e instanceof Fail ? ((Fail) e).status : 500;
            body = new JSONArray().put(e instanceof Fail ? e.getMessage() : String.valueOf(e)).toString();
            body = "{\"error\":" + body + "}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
