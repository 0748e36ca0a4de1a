/*
 * Wraps the JDK HTTP client to call the Pulse API: each public endpoint method builds a request
 * with base(), which sets the endpoint, timeout, User-Agent and Accept header, and hands it to
 * send(), which returns the parsed JSON object on a 2xx status and throws ApiException otherwise.
 * The endpoint and bearer token are volatile fields that setEndpoint and setToken may swap at any
 * time, and each request reads them when it is built. register is the only call sent without a
 * token, so a caller registers, stores the returned token with setToken, then calls ingest,
 * requestFollow, rename or unlink.
 */
package app.ixvatia.pulse.common.api;

import app.ixvatia.pulse.common.PulseVersion;
import app.ixvatia.pulse.common.json.Json;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * HTTP client for the Pulse API: registration, ingestion, follow codes,
 * renaming and unlinking.
 *
 * <p>Built on the JDK {@link HttpClient}. Ingest payloads are sent as
 * gzip-compressed JSON.</p>
 */
public final class ApiClient {

    /**
     * A connect attempt is abandoned after 10 seconds, while a whole request, limited per request
     * in base(), may take up to 20 seconds before HttpTimeoutException, an IOException, is thrown.
     */
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(20);

    private final HttpClient http;
    /**
     * Volatile so that a new endpoint or token written by one thread is seen by requests built on
     * another; a request already built keeps the values it captured.
     */
    private volatile String endpoint;
    private volatile String token;
    private final String userAgent;

    /**
     * The User-Agent is fixed here: with software "Paper" and no version resource it reads
     * "Pulse/dev (Paper)". Redirects are followed except from https to http, and HTTP/1.1 is
     * forced for every request.
     */
    public ApiClient(String endpoint, String software) {
        this.endpoint = endpoint;
        this.userAgent = "Pulse/" + PulseVersion.VERSION + " (" + software + ")";
        this.http = HttpClient.newBuilder()
                .connectTimeout(CONNECT_TIMEOUT)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .version(HttpClient.Version.HTTP_1_1)
                .build();
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public boolean hasToken() {
        // False for both null and the empty string, so a token cleared to "" counts as absent.
        return token != null && !token.isEmpty();
    }

    /** Releases the HTTP client's internal resources. */
    public void close() {
        // Any failure, including one thrown by shutdownNow itself, is swallowed, so close never
        // throws.
        try {
            http.shutdownNow();
        } catch (Throwable ignored) {
            // best effort only
        }
    }

    // -------------------------------------------------------------------------
    // Result types
    // -------------------------------------------------------------------------

    /**
     * Result of {@code POST /v1/servers/register}.
     *
     * @param serverId            the server's ID on Pulse.
     * @param token               bearer token for authenticated calls.
     * @param role                role reported back by the server.
     * @param nextIntervalSeconds server's preferred collection interval.
     * @param networkSecret       network secret reported back by the server.
     */
    public record RegisterResult(String serverId, String token, String role,
                                 Integer nextIntervalSeconds, String networkSecret) {
    }

    /**
     * Result of {@code POST /v1/ingest}.
     *
     * @param nextIntervalSeconds server's preferred collection interval.
     * @param watchlist           names returned by the server, or {@code null} when absent.
     * @param message             optional message from the server.
     * @param accepted            number of accepted entries (0 when absent).
     * @param rejected            number of rejected entries (0 when absent).
     * @param accepts             field names the server reports it accepts.
     */
    public record IngestResult(Integer nextIntervalSeconds, List<String> watchlist, String message,
                               int accepted, int rejected, List<String> accepts) {
        /**
         * A null accepts list answers false for every field; ingest always builds the record with
         * a non-null list.
         */
        public boolean accepts(String field) {
            return accepts != null && accepts.contains(field);
        }
    }

    /**
     * Result of {@code POST /v1/follow/request}.
     *
     * @param code             the follow code.
     * @param expiresInSeconds seconds until the code expires (600 when the
     *                         server does not say).
     */
    public record FollowCode(String code, int expiresInSeconds) {
    }

    // -------------------------------------------------------------------------
    // Endpoints
    // -------------------------------------------------------------------------

    /**
     * Registers this server. No token is sent with this call.
     *
     * @param fingerprint    stable unique server fingerprint.
     * @param name           server name.
     * @param software       server software identifier.
     * @param mcVersion      Minecraft version label.
     * @param maxFollowers   this plugin's follower cap.
     * @param role           role to request; omitted when {@code null} or {@code plugin}.
     * @param networkSecret  optional shared network secret.
     * @param networkName    optional human network name.
     */
    public RegisterResult register(String fingerprint, String name, String software, String mcVersion,
                                   int maxFollowers, String role, String networkSecret,
                                   String networkName)
            throws ApiException, IOException, InterruptedException {
        // Text fields go through trim(), which strips them and cuts the name to 64 and the labels
        // to 32 characters; a blank value becomes null.
        Json.Obj body = Json.obj()
                .put("fingerprint", fingerprint)
                .put("name", trim(name, 64))
                .put("software", trim(software, 32))
                .put("mc_version", trim(mcVersion, 32))
                .put("plugin_version", trim(PulseVersion.VERSION, 32))
                .put("max_followers", maxFollowers);
        // The default "plugin" role is not sent.
        if (role != null && !role.equals("plugin")) {
            body.put("role", role);
        }
        // Network fields are omitted when unset.
        if (networkSecret != null && !networkSecret.isEmpty()) {
            // The secret is sent exactly as given, with no stripping or length cap, whereas the
            // network name below is cut to 64 characters.
            body.put("network_secret", networkSecret);
        }
        if (networkName != null && !networkName.isEmpty()) {
            body.put("network_name", trim(networkName, 64));
        }
        // Only this request leaves out the Authorization header, since the token is what
        // registration hands back.
        HttpRequest request = base("/v1/servers/register")
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();
        Map<String, Object> json = send(request);
        // Fields missing from the response come back as null in the record; nothing here checks
        // that server_id or token is present, so callers have to.
        return new RegisterResult(
                Json.str(json, "server_id"),
                Json.str(json, "token"),
                Json.str(json, "role"),
                Json.intVal(json, "next_interval_s"),
                Json.str(json, "network_secret"));
    }

    /**
     * Uploads one gzipped ingest payload.
     * Callers decide what a failure means via {@link ApiException#isAuthFailure()} etc.
     */
    public IngestResult ingest(String payload) throws ApiException, IOException, InterruptedException {
        // The payload is compressed in memory before the request is built; the Content-Encoding
        // header tells the server to inflate it.
        byte[] compressed = gzip(payload);
        HttpRequest request = base("/v1/ingest")
                .header("Content-Type", "application/json")
                .header("Content-Encoding", "gzip")
                .header("Authorization", "Bearer " + token)
                .POST(HttpRequest.BodyPublishers.ofByteArray(compressed))
                .build();
        Map<String, Object> json = send(request);
        // watchlist stays null when the response has no list, keeping absent apart from empty,
        // while accepts below defaults to an empty list.
        List<String> watchlist = null;
        Object raw = Json.list(json, "watchlist");
        // Non-string items are skipped: a watchlist of ["a", 5, "b"] becomes ["a", "b"]; a value
        // that is not a list leaves watchlist null.
        if (raw instanceof List<?> list) {
            watchlist = new ArrayList<>(list.size());
            for (Object o : list) {
                if (o instanceof String s) {
                    watchlist.add(s);
                }
            }
        }
        List<String> accepts = new ArrayList<>();
        Object rawAccepts = Json.list(json, "accepts");
        if (rawAccepts instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof String s) {
                    accepts.add(s);
                }
            }
        }
        // Missing counts become 0, and the accepts list is copied into an unmodifiable list before
        // it goes into the record.
        Integer accepted = Json.intVal(json, "accepted");
        Integer rejected = Json.intVal(json, "rejected");
        return new IngestResult(Json.intVal(json, "next_interval_s"), watchlist,
                Json.str(json, "message"),
                accepted == null ? 0 : accepted,
                rejected == null ? 0 : rejected,
                List.copyOf(accepts));
    }

    /** Requests a follow code for this server. */
    public FollowCode requestFollow() throws ApiException, IOException, InterruptedException {
        // The request carries no body; the code's lifetime defaults to 600 seconds when the
        // response omits expires_in_s.
        HttpRequest request = base("/v1/follow/request")
                .header("Authorization", "Bearer " + token)
                .POST(HttpRequest.BodyPublishers.noBody())
                .build();
        Map<String, Object> json = send(request);
        Integer expires = Json.intVal(json, "expires_in_s");
        return new FollowCode(Json.str(json, "code"), expires == null ? 600 : expires);
    }

    /** Updates this server's display name server-side. */
    public void rename(String serverId, String name) throws ApiException, IOException, InterruptedException {
        // The new name goes through the same 64-character trim as in register; the response is
        // parsed but ignored, so success means only that send did not throw.
        HttpRequest request = base("/v1/servers/" + serverId + "/rename")
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + token)
                .POST(HttpRequest.BodyPublishers.ofString(
                        Json.obj().put("name", trim(name, 64)).toString()))
                .build();
        send(request);
    }

    /** Unlinks this server from Pulse. */
    public void unlink(String serverId) throws ApiException, IOException, InterruptedException {
        // As with rename, a 2xx status is the whole result and any other status surfaces as
        // ApiException.
        HttpRequest request = base("/v1/servers/" + serverId + "/unlink")
                .header("Authorization", "Bearer " + token)
                .POST(HttpRequest.BodyPublishers.noBody())
                .build();
        send(request);
    }

    // -------------------------------------------------------------------------
    // Plumbing
    // -------------------------------------------------------------------------

    private HttpRequest.Builder base(String path) {
        // Paths begin with '/', so the endpoint must not end with one or the joined address gets a
        // doubled slash; URI.create throws IllegalArgumentException on a malformed result.
        return HttpRequest.newBuilder(URI.create(endpoint + path))
                .timeout(REQUEST_TIMEOUT)
                .header("User-Agent", userAgent)
                .header("Accept", "application/json");
    }

    /** Sends a request and parses the JSON body, or throws {@link ApiException}. */
    private Map<String, Object> send(HttpRequest request)
            throws ApiException, IOException, InterruptedException {
        // The whole body is read as a string before the status is checked, because error responses
        // are decoded from it too.
        HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
        int status = response.statusCode();
        String body = response.body();
        if (status >= 200 && status < 300) {
            // An empty or whitespace-only 2xx body yields an empty immutable map, so field lookups
            // by callers find nothing instead of failing.
            if (body == null || body.isBlank()) {
                return Map.of();
            }
            try {
                return Json.parseObject(body);
            } catch (Json.JsonException e) {
                // A 2xx body that is not a JSON object is reported as IOException rather than
                // ApiException, since the status itself was a success.
                throw new IOException("unreadable response body", e);
            }
        }
        // Best-effort mapping of an {"error":{...}} envelope.
        String code = "http_" + status;
        // Defaults for a body without a usable envelope: a 503 gives code http_503 and message
        // "HTTP 503"; envelope values replace each one only when present.
        String message = "HTTP " + status;
        String detail = null;
        try {
            // A null body is parsed as "", and any runtime failure while reading the envelope
            // lands in the catch below, keeping the defaults set above.
            Map<String, Object> json = Json.parseObject(body == null ? "" : body);
            Map<String, Object> error = Json.map(json, "error");
            if (error != null) {
                String c = Json.str(error, "code");
                String m = Json.str(error, "message");
                if (c != null) {
                    code = c;
                }
                if (m != null) {
                    message = m;
                }
            }
            // Per-field messages, either top-level or nested in error.details.
            List<Object> details = Json.list(json, "details");
            // Top-level details win; error.details is consulted only when there are none at the
            // top level.
            if (details == null && error != null) {
                details = Json.list(error, "details");
            }
            if (details != null && !details.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                // Each map item adds "path: message", joined by "; ": items for name "too long"
                // and role "invalid" give "name: too long; role: invalid". Items that are not maps
                // are skipped.
                for (Object item : details) {
                    if (!(item instanceof Map<?, ?> raw)) {
                        continue;
                    }
                    @SuppressWarnings("unchecked")
                    Map<String, Object> issue = (Map<String, Object>) raw;
                    if (sb.length() > 0) {
                        sb.append("; ");
                    }
                    sb.append(Json.str(issue, "path"))
                            .append(": ").append(Json.str(issue, "message"));
                }
                // If every item was skipped, detail becomes the empty string rather than null.
                detail = sb.toString();
            }
        } catch (RuntimeException ignored) {
            // non-JSON error body; keep the HTTP status line
        }
        // Retry-After is read for every non-2xx status, not only 429; a missing or non-numeric
        // header gives 0.
        long retryAfter = response.headers().firstValue("Retry-After")
                .map(ApiClient::parseRetryAfter).orElse(0L);
        throw new ApiException(status, code, message, detail, retryAfter);
    }

    private static long parseRetryAfter(String value) {
        try {
            // Only the delta-seconds form parses; an HTTP-date value throws NumberFormatException
            // and yields 0, and a negative number is raised to 0.
            return Math.max(0L, Long.parseLong(value.strip()));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private static byte[] gzip(String payload) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
        // Closing the gzip stream writes its trailer, so the bytes are taken only after the try
        // block; taking them inside it would return an incomplete stream.
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(payload.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    /**
     * Example: "  Lobby  " with max 64 gives "Lobby", a 70-character name keeps its first 64
     * characters, and null or whitespace-only input gives null.
     */
    private static String trim(String value, int max) {
        if (value == null) {
            return null;
        }
        String stripped = value.strip();
        if (stripped.isEmpty()) {
            return null;
        }
        return stripped.length() > max ? stripped.substring(0, max) : stripped;
    }
}
