/*
 * Stand-in for the Pulse API, the maker's server, which cannot be had here. A small HTTP server on
 * 127.0.0.1 that keeps everything in memory: registration hands out tokens and network secrets,
 * ingest checks the token and counts the samples, follow codes, renames and unlinks work against
 * the registered servers. Every error uses the {"error":{code,message,details}} envelope, and one
 * line per request tells what the plugin sent.
 *
 * Usage: java -cp stubs/target/pulse-stubs-1.0.jar standin.PulseApi
 *            [--port 8080] [--watch Alice,Bob] [--interval 30] [--message "text"]
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/** The Pulse API stand-in. */
public final class PulseApi {
    private static final Duration SAMPLE_WINDOW = Duration.ofMinutes(10);
    private static final Pattern SERVER_PATH = Pattern.compile("/v1/servers/([^/]+)/(rename|unlink)");
    private static final List<String> ROLES = List.of("plugin", "proxy", "backend");

    /** A registered server. */
    private static final class Registered {
        final String id;
        String name;
        String role;
        String token;
        /** A proxy's current secret. */
        String networkSecret;

        Registered(String id) {
            this.id = id;
        }

        String who() {
            return "\"" + name + "\" (" + role + ")";
        }
    }

    /** An answer other than 200, in the error envelope. */
    private static final class Refusal extends Exception {
        final int status;
        final String code;
        /** The field at fault and what is wrong with it, or null. */
        final String path;
        final String problem;

        Refusal(int status, String code, String message, String path, String problem) {
            super(message);
            this.status = status;
            this.code = code;
            this.path = path;
            this.problem = problem;
        }

        Refusal(int status, String code, String message) {
            this(status, code, message, null, null);
        }

        /** A 422 for one field. */
        static Refusal invalid(String path, String problem) {
            return new Refusal(422, "invalid_request", "The request is invalid.", path, problem);
        }
    }

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final List<String> watchlist;
    private final Integer interval;
    private final String message;
    private final Map<String, Registered> byFingerprint = new HashMap<>();
    private final Map<String, Registered> byId = new HashMap<>();
    private final Map<String, Registered> byToken = new HashMap<>();
    private final Map<String, Registered> proxyBySecret = new HashMap<>();

    PulseApi(List<String> watchlist, Integer interval, String message) {
        this.watchlist = watchlist;
        this.interval = interval;
        this.message = message;
    }

    public static void main(String[] args) throws IOException {
        Options options = new Options(args);
        String watch = options.get("watch", "");
        String interval = options.get("interval", null);
        PulseApi api = new PulseApi(
                watch.isBlank() ? List.of() : Arrays.asList(watch.split(",")),
                interval == null ? null : Integer.valueOf(interval),
                options.get("message", null));
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), options.getInt("port", 8080));
        HttpServer server = HttpServer.create(address, 0);
        server.createContext("/", api::handle);
        server.start();
        System.out.println("Pulse API stand-in listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String line;
        int status = 200;
        JsonObject answer;
        try {
            if (!exchange.getRequestMethod().equals("POST")) {
                throw new Refusal(405, "method_not_allowed", "Use POST.");
            }
            Matcher server = SERVER_PATH.matcher(path);
            if (path.equals("/v1/servers/register")) {
                answer = new JsonObject();
                line = register(body(exchange), answer);
            } else if (path.equals("/v1/ingest")) {
                answer = new JsonObject();
                line = ingest(caller(exchange), body(exchange), answer);
            } else if (path.equals("/v1/follow/request")) {
                Registered caller = caller(exchange);
                answer = new JsonObject();
                answer.addProperty("code", code(6));
                answer.addProperty("expires_in_s", 600);
                line = "follow   " + caller.who() + ": code " + answer.get("code").getAsString();
            } else if (server.matches()) {
                answer = new JsonObject();
                line = changeServer(server.group(1), server.group(2), exchange, answer);
            } else {
                throw new Refusal(404, "not_found", "No such endpoint.");
            }
        } catch (Refusal refusal) {
            status = refusal.status;
            answer = envelope(refusal);
            line = "refused  " + path + ": " + status + " " + refusal.code + " - " + refusal.getMessage()
                    + (refusal.path == null ? "" : " (" + refusal.path + " " + refusal.problem + ")");
        }
        System.out.println(line);
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String register(JsonObject body, JsonObject answer) throws Refusal {
        String fingerprint = text(body, "fingerprint");
        String name = text(body, "name");
        String role = body.has("role") ? text(body, "role") : "plugin";
        if (fingerprint.isBlank()) throw Refusal.invalid("fingerprint", "must not be blank");
        if (name.isBlank()) throw Refusal.invalid("name", "must not be blank");
        if (!ROLES.contains(role)) throw Refusal.invalid("role", "must be plugin, proxy or backend");
        Registered proxy = null;
        if (role.equals("backend")) {
            proxy = proxyBySecret.get(text(body, "network_secret"));
            if (proxy == null) {
                throw new Refusal(422, "invalid_network_secret", "The network secret was not accepted.",
                        "network_secret", "is not the current secret of any proxy");
            }
        }

        Registered server = byFingerprint.computeIfAbsent(fingerprint, f -> new Registered(code(12).toLowerCase()));
        byId.put(server.id, server);
        server.name = name;
        server.role = role;
        if (server.token != null) byToken.remove(server.token);
        server.token = code(32);
        byToken.put(server.token, server);
        if (server.networkSecret != null) proxyBySecret.remove(server.networkSecret);
        server.networkSecret = null;

        answer.addProperty("server_id", server.id);
        answer.addProperty("token", server.token);
        answer.addProperty("role", role);
        if (role.equals("proxy")) {
            server.networkSecret = code(32);
            proxyBySecret.put(server.networkSecret, server);
            answer.addProperty("network_secret", server.networkSecret);
        }
        if (interval != null) answer.addProperty("next_interval_s", interval);
        return "register " + server.who() + " " + text(body, "software") + " " + text(body, "mc_version")
                + ": server " + server.id
                + (role.equals("proxy") ? ", new network secret " + server.networkSecret.substring(0, 6) + "…" : "")
                + (proxy != null ? ", in the network of " + proxy.who() + " as " + text(body, "network_name") : "");
    }

    private String ingest(Registered caller, JsonObject body, JsonObject answer) throws Refusal {
        if (!(body.get("samples") instanceof JsonArray samples)) {
            throw new Refusal(400, "invalid_request", "The request is invalid.", "samples", "must be an array");
        }
        Instant now = Instant.now();
        int accepted = 0;
        JsonObject newest = null;
        for (JsonElement element : samples) {
            Instant t = element.isJsonObject() ? instant(text(element.getAsJsonObject(), "t")) : null;
            if (t != null && !t.isBefore(now.minus(SAMPLE_WINDOW)) && !t.isAfter(now)) {
                accepted++;
                newest = element.getAsJsonObject();
            }
        }
        answer.addProperty("accepted", accepted);
        answer.addProperty("rejected", samples.size() - accepted);
        answer.add("watchlist", gson.toJsonTree(watchlist));
        answer.add("accepts", gson.toJsonTree(List.of("roster")));
        if (message != null) answer.addProperty("message", message);
        if (interval != null) answer.addProperty("next_interval_s", interval);

        StringBuilder line = new StringBuilder("ingest   " + caller.who() + ": " + accepted + " accepted, "
                + (samples.size() - accepted) + " rejected");
        if (newest != null) {
            line.append("; newest: players ").append(raw(newest, "players_online")).append('/')
                    .append(raw(newest, "players_max"))
                    .append(", tps ").append(raw(newest, "tps_1m"))
                    .append(", mspt ").append(raw(newest, "mspt_avg"))
                    .append(", heap ").append(raw(newest, "heap_used_mb")).append(" MB");
        }
        List<String> items = new ArrayList<>();
        for (JsonElement event : array(body, "events")) {
            JsonObject e = event.getAsJsonObject();
            items.add(text(e, "type") + (text(e, "label").isEmpty() ? "" : "(" + text(e, "label") + ")"));
        }
        if (!items.isEmpty()) line.append("; events ").append(items);
        if (body.has("players")) line.append("; players ").append(body.get("players"));
        if (body.get("roster") instanceof JsonObject roster) {
            items.clear();
            for (JsonElement player : array(roster, "players")) {
                JsonObject p = player.getAsJsonObject();
                items.add(text(p, "name") + " on " + raw(p, "server") + " in " + raw(p, "group"));
            }
            line.append("; roster ").append(items).append(" groups ").append(array(roster, "groups"));
        }
        JsonObject meta = body.get("meta") instanceof JsonObject m ? m : new JsonObject();
        items.clear();
        for (JsonElement backend : array(meta, "backends")) {
            JsonObject b = backend.getAsJsonObject();
            items.add(text(b, "name") + ": " + raw(b, "players") + " players, reachable " + raw(b, "reachable"));
        }
        if (!items.isEmpty()) line.append("; backends ").append(items);
        return line.toString();
    }

    private String changeServer(String id, String action, HttpExchange exchange, JsonObject answer) throws Refusal {
        Registered caller = caller(exchange);
        Registered target = byId.get(id);
        if (target == null) throw new Refusal(404, "not_found", "No server has that id.");
        if (target != caller) throw new Refusal(403, "forbidden", "That token belongs to another server.");
        answer.addProperty("server_id", id);
        if (action.equals("unlink")) {
            byToken.remove(caller.token);
            caller.token = null;
            answer.addProperty("unlinked", true);
            return "unlink   " + caller.who() + ": token revoked";
        }
        String name = text(body(exchange), "name");
        if (name.isBlank()) throw Refusal.invalid("name", "must not be blank");
        String before = caller.who();
        caller.name = name;
        answer.addProperty("name", name);
        return "rename   " + before + " to \"" + name + "\"";
    }

    private Registered caller(HttpExchange exchange) throws Refusal {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        Registered caller = header == null || !header.startsWith("Bearer ") ? null : byToken.get(header.substring(7));
        if (caller == null) throw new Refusal(401, "unauthorized", "The token is missing or no longer valid.");
        return caller;
    }

    /** The request body as a JSON object, inflated when it says it is gzip. */
    private static JsonObject body(HttpExchange exchange) throws Refusal {
        try (InputStream raw = exchange.getRequestBody();
             InputStream in = "gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))
                     ? new GZIPInputStream(raw) : raw) {
            JsonElement json = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (json.isJsonObject()) return json.getAsJsonObject();
        } catch (IOException | JsonParseException e) {
            // answered below
        }
        throw new Refusal(400, "bad_request", "The body is not a JSON object.");
    }

    private static JsonObject envelope(Refusal refusal) {
        JsonObject error = new JsonObject();
        error.addProperty("code", refusal.code);
        error.addProperty("message", refusal.getMessage());
        JsonArray details = new JsonArray();
        if (refusal.path != null) {
            JsonObject detail = new JsonObject();
            detail.addProperty("path", refusal.path);
            detail.addProperty("message", refusal.problem);
            details.add(detail);
        }
        error.add("details", details);
        JsonObject body = new JsonObject();
        body.add("error", error);
        return body;
    }

    private static String text(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString().strip() : "";
    }

    private static String raw(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? "-" : value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    private static JsonArray array(JsonObject json, String key) {
        return json.get(key) instanceof JsonArray a ? a : new JsonArray();
    }

    private static Instant instant(String text) {
        try {
            return Instant.parse(text);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private String code(int length) {
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder out = new StringBuilder(length);
        for (int i = 0; i < length; i++) out.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return out.toString();
    }
}
