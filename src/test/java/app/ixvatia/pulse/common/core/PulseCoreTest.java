/*
 * The core's jobs and rules against a test API: registering, sampling and pushing, the answers to
 * a push, events across restarts, the watchlist, renaming and the network secret, with the tick
 * run by hand on a clock the test moves.
 */
package app.ixvatia.pulse.common.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.ixvatia.pulse.common.config.PulseConfig;
import app.ixvatia.pulse.common.config.StateStore;
import app.ixvatia.pulse.common.json.Json;
import app.ixvatia.pulse.testing.FakeApi;
import app.ixvatia.pulse.testing.TestPlatform;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PulseCoreTest {
    private static final String REGISTER = "/v1/servers/register";
    private static final String INGEST = "/v1/ingest";

    @TempDir
    Path dir;
    private FakeApi api;
    private TestPlatform platform;
    private final AtomicLong clock = new AtomicLong(System.currentTimeMillis());
    private PulseConfig config;
    private StateStore state;
    private PulseCore core;

    @BeforeEach
    void setUp() throws IOException {
        api = new FakeApi();
        Files.writeString(dir.resolve("config.yml"), "endpoint: " + api.endpoint() + "\nname: Test\ninterval: 20\n");
        platform = new TestPlatform(dir);
        core = start();
    }

    @AfterEach
    void tearDown() {
        core.shutdown();
        api.close();
    }

    private PulseCore start() throws IOException {
        config = PulseConfig.load(dir);
        state = StateStore.load(dir);
        PulseCore started = new PulseCore(platform, config, state, clock::get);
        started.start();
        return started;
    }

    private void after(long seconds) {
        clock.addAndGet(seconds * 1000);
    }

    private static Map<String, Object> body(List<FakeApi.Request> requests) {
        return Json.parseObject(requests.get(requests.size() - 1).body());
    }

    private Map<String, Object> push() {
        after(20);
        platform.tick();
        return body(api.requests(INGEST));
    }

    private static List<Object> field(Map<String, Object> json, String key, String inner) {
        return Json.list(json, key).stream().map(o -> (Object) ((Map<?, ?>) o).get(inner)).toList();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    void registersOnceThenReusesTheSavedTokenAfterARestart() throws IOException {
        platform.tick();
        Map<String, Object> register = body(api.requests(REGISTER));
        assertEquals("Test", register.get("name"));
        assertEquals(43, Json.str(register, "fingerprint").length());
        assertEquals("tok-1", config.token());
        assertEquals("srv-1", state.serverId());

        core.shutdown();
        core = start();
        platform.tick();
        assertEquals(1, api.requests(REGISTER).size());
        assertEquals("Bearer tok-1", api.requests(INGEST).get(0).header("Authorization"));
    }

    @Test
    void pushesASampleWithMetaEventsAndPlayersAsGzippedJson() {
        platform.tick();
        platform.tick();
        FakeApi.Request ingest = api.requests(INGEST).get(0);
        assertEquals("gzip", ingest.header("Content-Encoding"));
        Map<String, Object> body = Json.parseObject(ingest.body());
        Map<?, ?> sample = (Map<?, ?>) Json.list(body, "samples").get(0);
        assertEquals(2L, sample.get("players_online"));
        assertTrue(sample.get("heap_used_mb") instanceof Long);
        Map<String, Object> meta = Json.map(body, "meta");
        assertEquals(3, Json.intVal(meta, "plugin_count"));
        assertEquals("clean", Json.str(meta, "last_restart_reason"));
        assertEquals(List.of("restart"), field(body, "events", "type"));
        assertEquals(List.of("Alice", "Bob"), Json.list(body, "players"));

        // At most one push every 20 seconds.
        after(10);
        platform.tick();
        assertEquals(1, api.requests(INGEST).size());
    }

    @Test
    void takesTheIntervalHintNoticeWatchlistAndRosterFromAPush() {
        api.answer(INGEST, 200, "{\"next_interval_s\":5,\"message\":\"Maintenance at six\","
                + "\"watchlist\":[\"Alice\"],\"accepts\":[\"roster\"]}");
        platform.tick();
        platform.tick();
        PulseCore.StatusSnapshot status = core.statusSnapshot();
        assertEquals(20, status.intervalSeconds());
        assertEquals("Maintenance at six", status.serverMessage());
        assertEquals(1, status.watchlistSize());

        Map<String, Object> next = push();
        assertNull(next.get("players"));
        assertEquals(List.of("lobby", "lobby"), field(Json.map(next, "roster"), "players", "server"));
    }

    @Test
    void queuesRestartAndAfterAnUncleanStopACrashKeepingUnsentEvents() throws IOException {
        // The first run never shut down, as when the process is killed.
        core = start();
        platform.tick();
        platform.tick();
        Map<String, Object> body = body(api.requests(INGEST));
        assertEquals(List.of("restart", "restart", "crash"), field(body, "events", "type"));
        assertEquals(2, Json.intVal(Json.map(body, "meta"), "restart_count"));
    }

    @Test
    void aWatchlistedJoinIsReported() {
        api.answer(INGEST, 200, "{\"watchlist\":[\"Alice\"]}");
        platform.tick();
        platform.tick();
        core.onPlayerJoin(" ALICE");
        core.onPlayerJoin("Carol");
        Map<String, Object> body = push();
        assertEquals(List.of("watchlist_join"), field(body, "events", "type"));
        assertEquals(List.of("Alice"), field(body, "events", "label"));
    }

    @Test
    void aProxyRegistersAsSuchAndHandsOnItsNewSecret() {
        platform.proxy = true;
        api.answer(REGISTER, 200, "{\"server_id\":\"p1\",\"token\":\"t\",\"network_secret\":\"s1\"}");
        platform.tick();
        assertEquals("proxy", body(api.requests(REGISTER)).get("role"));
        assertEquals("s1", config.networkSecret());
        assertEquals(List.of("s1"), platform.secretsHandedOn);
    }

    @Test
    void aCleanShutdownStopsTheTickAndRemovesTheCrashMarker() throws IOException {
        core.shutdown();
        assertTrue(platform.scheduler.cancelled());
        assertFalse(Files.exists(dir.resolve("running")));
        assertEquals("clean", StateStore.load(dir).beginRun());
    }

    // ------------------------------------------------------------------ rules: registration

    @Test
    void registrationRefusalsWaitAsLongAsTheApiSays() {
        api.answer(REGISTER, 429, "{}").answer(REGISTER, 429, "{}", "120").answer(REGISTER, 503, "{}");
        platform.tick();
        assertEquals(900, core.statusSnapshot().retryInSeconds());
        after(900);
        platform.tick();
        assertEquals(120, core.statusSnapshot().retryInSeconds());
        after(120);
        platform.tick();
        long wait = core.statusSnapshot().retryInSeconds();
        assertTrue(wait >= 5 && wait <= 20, "growing wait " + wait);
        platform.tick();
        assertEquals(PulseCore.Status.WAITING, core.statusSnapshot().status());
        after(20);
        platform.tick();
        assertEquals(PulseCore.Status.REPORTING, core.statusSnapshot().status());
    }

    @Test
    void aRotatedBackendSecretFallsBackToStandalone() {
        platform.tick();
        core.applyNetworkSecret("old-secret", "lobby");
        api.answer(REGISTER, 422, "{\"error\":{\"code\":\"invalid_network_secret\",\"message\":\"no\"}}");
        after(121);
        platform.tick();
        Map<String, Object> refused = body(api.requests(REGISTER));
        assertEquals("backend", refused.get("role"));
        assertEquals("old-secret", refused.get("network_secret"));
        assertEquals("", config.networkSecret());
        assertFalse(state.networkJoined());

        // It keeps reporting on its token until the proxy offers the new secret.
        push();
        assertEquals(PulseCore.Status.REPORTING, core.statusSnapshot().status());
        core.applyNetworkSecret("new-secret", "lobby");
        after(121);
        platform.tick();
        assertEquals("new-secret", body(api.requests(REGISTER)).get("network_secret"));
        assertTrue(state.networkJoined());
    }

    // ------------------------------------------------------------------ rules: pushing

    @Test
    void unauthorizedPushesRegisterAgainUntilTheFourthInARowDisables() {
        platform.tick();
        for (int i = 1; i <= 4; i++) {
            api.answer(INGEST, 401, "{}");
            push();
            if (i < 4) {
                assertEquals("", config.token());
                after(61);
                platform.tick();
            }
        }
        assertEquals(4, api.requests(REGISTER).size());
        assertEquals(PulseCore.Status.DISABLED, core.statusSnapshot().status());
    }

    @Test
    void aRateLimitedPushWaitsForRetryAfterAndTooLargeBatchesAreHalved() {
        platform.tick();
        api.answer(INGEST, 429, "{}", "400");
        push();
        for (int i = 0; i < 19; i++) push();
        assertEquals(1, api.requests(INGEST).size());

        api.answer(INGEST, 413, "{}").answer(INGEST, 413, "{}");
        assertEquals(21, Json.list(push(), "samples").size());
        assertEquals(22, Json.list(push(), "samples").size());
        // 60, then 30, then 15 at a time.
        assertEquals(15, Json.list(push(), "samples").size());
    }

    @Test
    void anInvalidBatchIsDroppedAndItsEventsGoBackToTheFront() {
        api.answer(INGEST, 200, "{\"watchlist\":[\"Alice\",\"Bob\"]}");
        platform.tick();
        platform.tick();
        core.onPlayerJoin("Alice");
        api.answer(INGEST, 400, "{\"error\":{\"code\":\"invalid\",\"message\":\"bad\"}}");
        push();
        core.onPlayerJoin("Bob");
        Map<String, Object> body = push();
        assertEquals(List.of("Alice", "Bob"), field(body, "events", "label"));
        assertEquals(1, Json.list(body, "samples").size());
    }

    @Test
    void aNewPluginCountIsReportedOnlyOnceReadTwiceInARow() {
        platform.tick();
        List<Object> reported = new ArrayList<>();
        for (int count : new int[]{3, 4, 4, 5, 6, 5}) {
            platform.pluginCount = count;
            reported.add(Json.intVal(Json.map(push(), "meta"), "plugin_count"));
        }
        assertEquals(List.of(3, 3, 4, 4, 4, 4), reported);
    }

    // ------------------------------------------------------------------ rules: errors and names

    @Test
    void anErrorSpikeNeedsTheFloorAndFiveTimesTheBaselineOncePerHalfHour() {
        assertFalse(core.noteErrorRateForTest(2));   // seeds the baseline
        assertFalse(core.noteErrorRateForTest(9.9)); // under the floor of 10
        assertTrue(core.noteErrorRateForTest(20));
        assertFalse(core.noteErrorRateForTest(50));  // inside the cooldown
        after(30 * 60);
        assertTrue(core.noteErrorRateForTest(50));
        // A calm spell raises the baseline to 4; then 15 is under five times it.
        for (int i = 0; i < 30; i++) core.noteErrorRateForTest(4);
        after(30 * 60);
        assertFalse(core.noteErrorRateForTest(15));
    }

    @Test
    void cleanNameDropsColourCodesAndControlsAndCollapsesSpaces() {
        assertEquals("Lobby North", PulseCore.cleanName(" §aLobby \t &lNorth\u0007 "));
        assertEquals("&zKeep", PulseCore.cleanName("&zKeep"));
        assertNull(PulseCore.cleanName("&c§r "));
        assertEquals(64, PulseCore.cleanName("x".repeat(70)).length());
        assertEquals("a".repeat(63), PulseCore.cleanName("a".repeat(63) + " b"));
    }

    @Test
    void renameRegistersAgainUnderTheNewNameWhereTheApiHasNoRename() {
        platform.tick();
        api.answer("/v1/servers/srv-1/rename", 404, "");
        List<String> replies = new ArrayList<>();
        core.rename("Hub", replies::add);
        assertEquals("Hub", body(api.requests(REGISTER)).get("name"));
        assertEquals(2, api.requests(REGISTER).size());
        assertTrue(replies.get(0).contains("within a minute"), replies.toString());
    }

    @Test
    void followExplainsWhyThereIsNoCode() {
        List<PulseCore.FollowOutcome> outcomes = new ArrayList<>();
        core.requestFollowCode(outcomes::add);
        platform.tick();
        api.answer("/v1/follow/request", 409, "{}");
        core.requestFollowCode(outcomes::add);
        assertTrue(outcomes.get(0).error().contains("not registered"));
        assertTrue(outcomes.get(1).error().contains("follower limit (25)"));
    }
}
