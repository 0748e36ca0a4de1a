/*
 * A Pulse API for tests: the JDK's HttpServer on 127.0.0.1 with a free port. It records each
 * request, body inflated, and answers from a queue per path, falling back to a plain success.
 */
package app.ixvatia.pulse.testing;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/** Scripted answers, recorded requests. */
public final class FakeApi implements AutoCloseable {

    /**
     * headers is the copy taken when the request was recorded; body is already inflated when it
     * was gzipped.
     */
    public record Request(String path, Map<String, List<String>> headers, String body) {
        /** Header names are matched without regard to case, as HTTP does. */
        public String header(String name) {
            // Returns the first value of the first matching header, or null if none matches.
            return headers.entrySet().stream().filter(e -> e.getKey().equalsIgnoreCase(name))
                    .map(e -> e.getValue().get(0)).findFirst().orElse(null);
        }
    }

    /**
     * A null retryAfter sends no Retry-After header.
     */
    private record Answer(int status, String body, String retryAfter) {
    }

    private final HttpServer server;
    /**
     * Guarded by this object's monitor, because the server's handler thread adds to it while tests
     * read it.
     */
    private final List<Request> requests = new ArrayList<>();
    /**
     * One first-in, first-out queue per path; each queued answer is used for one request.
     */
    private final Map<String, Deque<Answer>> answers = new HashMap<>();

    public FakeApi() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A context on / receives every path, so one handler serves register, ingest, follow and
        // rename.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // gzip bodies are inflated before recording, so tests read plain JSON.
            try (InputStream raw = exchange.getRequestBody();
                 InputStream in = "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))
                         ? new GZIPInputStream(raw) : raw) {
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                // Inside the lambda this is the FakeApi, so the lock is the same monitor as the
                // synchronized methods.
                synchronized (this) {
                    requests.add(new Request(path, Map.copyOf(exchange.getRequestHeaders()), body));
                }
            }
            // The answer is chosen after recording, so the register count in next includes this
            // request.
            Answer answer = next(path);
            if (answer.retryAfter != null) exchange.getResponseHeaders().set("Retry-After", answer.retryAfter);
            byte[] bytes = answer.body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body, since 0 would mean a chunked body.
            exchange.sendResponseHeaders(answer.status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The next request to {@code path} gets this answer. */
    public synchronized FakeApi answer(String path, int status, String body) {
        // Same as the four-argument form with no Retry-After.
        return answer(path, status, body, null);
    }

    public synchronized FakeApi answer(String path, int status, String body, String retryAfter) {
        // Returning this lets tests chain several answers for one or more paths.
        answers.computeIfAbsent(path, p -> new ArrayDeque<>()).add(new Answer(status, body, retryAfter));
        return this;
    }

    private synchronized Answer next(String path) {
        Deque<Answer> queued = answers.get(path);
        // A queued answer wins; with none left, the defaults below apply.
        if (queued != null && !queued.isEmpty()) return queued.poll();
        if (path.endsWith("/register")) {
            // tok-1 for the first registration, tok-2 for the next.
            long count = requests.stream().filter(r -> r.path.equals(path)).count();
            return new Answer(200, "{\"server_id\":\"srv-1\",\"token\":\"tok-" + count + "\"}", null);
        }
        if (path.equals("/v1/follow/request")) return new Answer(200, "{\"code\":\"ABC123\",\"expires_in_s\":600}", null);
        if (path.equals("/v1/ingest")) return new Answer(200, "{\"accepted\":1,\"rejected\":0}", null);
        return new Answer(200, "{}", null);
    }

    public synchronized List<Request> requests() {
        // A copy, so callers can read it while the handler thread keeps adding.
        return List.copyOf(requests);
    }

    /** Requests to one path, oldest first. */
    public synchronized List<Request> requests(String path) {
        // Filtered inside the lock into an unmodifiable list.
        return requests.stream().filter(r -> r.path.equals(path)).toList();
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for exchanges in progress.
        server.stop(0);
    }
}
