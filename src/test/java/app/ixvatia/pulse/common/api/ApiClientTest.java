/*
 * ApiClient against a test API: what register sends, the gzip ingest body, and how error answers,
 * Retry-After and unreadable bodies come back.
 */
package app.ixvatia.pulse.common.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import app.ixvatia.pulse.common.json.Json;
import app.ixvatia.pulse.testing.FakeApi;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Each test gets a fresh FakeApi and a client aimed at it with token tok; requests are read back
 * from api.requests() in the order they arrived. refusal scripts a status, body and Retry-After
 * for the follow endpoint and returns the ApiException that requestFollow throws, so each error
 * case is one call followed by checks on its fields.
 */
class ApiClientTest {
    private final FakeApi api;
    private final ApiClient client;

    ApiClientTest() throws IOException {
        api = new FakeApi();
        client = new ApiClient(api.endpoint(), "Paper");
        client.setToken("tok");
    }

    @AfterEach
    void tearDown() {
        client.close();
        api.close();
    }

    private ApiException refusal(int status, String body, String retryAfter) {
        api.answer("/v1/follow/request", status, body, retryAfter);
        return assertThrows(ApiException.class, client::requestFollow);
    }

    @Test
    void registerLeavesOutTheDefaultRoleAndUnsetNetworkFields() throws Exception {
        // The name is trimmed, a blank mc_version is sent as null, role plugin is left out as the
        // default, and an empty secret and null network name are omitted; register carries no
        // Authorization header even though a token is set.
        client.register("fp", "  Lobby  ", "Paper", " ", 25, "plugin", "", null);
        Map<String, Object> sent = Json.parseObject(api.requests().get(0).body());
        assertEquals("Lobby", sent.get("name"));
        assertNull(sent.get("mc_version"));
        assertFalse(sent.containsKey("role"));
        assertFalse(sent.containsKey("network_secret"));
        assertFalse(sent.containsKey("network_name"));
        assertNull(api.requests().get(0).header("Authorization"));

        // A backend role is sent, and a 70-character network name is cut to 64.
        client.register("fp", "Lobby", "Paper", "1.21", 25, "backend", "s", "n".repeat(70));
        Map<String, Object> backend = Json.parseObject(api.requests().get(1).body());
        assertEquals("backend", backend.get("role"));
        assertEquals(64, Json.str(backend, "network_name").length());
    }

    @Test
    void ingestSendsGzippedJsonAndReadsTheAnswer() throws Exception {
        // The non-string 5 in the watchlist is dropped, and a missing rejected count reads as 0.
        api.answer("/v1/ingest", 200, "{\"accepted\":3,\"watchlist\":[\"a\",5,\"b\"],\"accepts\":[\"roster\"]}");
        ApiClient.IngestResult result = client.ingest("{\"schema\":1}");
        // The body compares equal to the JSON given while the header shows it was sent
        // gzip-encoded.
        assertEquals("{\"schema\":1}", api.requests().get(0).body());
        assertEquals("gzip", api.requests().get(0).header("Content-Encoding"));
        assertEquals(3, result.accepted());
        assertEquals(0, result.rejected());
        assertEquals(List.of("a", "b"), result.watchlist());
        assertEquals(true, result.accepts("roster"));
    }

    @Test
    void errorAnswersCarryTheEnvelopeDetailsAndRetryAfter() {
        ApiException e = refusal(422, "{\"error\":{\"code\":\"invalid\",\"message\":\"Bad request\","
                + "\"details\":[{\"path\":\"name\",\"message\":\"too long\"},7,{\"path\":\"role\",\"message\":\"invalid\"}]}}", "30");
        assertEquals("invalid", e.code);
        assertEquals("Bad request", e.getMessage());
        assertEquals("name: too long; role: invalid", e.detail);
        assertEquals(30, e.retryAfterSeconds);

        e = refusal(429, "{\"details\":[{\"path\":\"top\",\"message\":\"wins\"}],\"error\":{\"details\":[{\"path\":\"x\",\"message\":\"y\"}]}}",
                "Wed, 21 Oct 2026 07:28:00 GMT");
        assertEquals("top: wins", e.detail);
        assertEquals(0, e.retryAfterSeconds);

        // A body that is not JSON leaves code http_503, message HTTP 503 and no detail.
        e = refusal(503, "<html>down</html>", null);
        assertEquals("http_503", e.code);
        assertEquals("HTTP 503", e.getMessage());
        assertNull(e.detail);
    }

    @Test
    void anUnreadableSuccessIsATransportErrorAndAnEmptyOneIsNothing() throws Exception {
        // A success whose body is a JSON array cannot be read and throws IOException, while an
        // empty body yields a FollowCode with a null code and 600 instead of throwing.
        api.answer("/v1/follow/request", 200, "[1,2]");
        assertThrows(IOException.class, client::requestFollow);
        api.answer("/v1/follow/request", 200, "");
        assertEquals(new ApiClient.FollowCode(null, 600), client.requestFollow());
    }
}
