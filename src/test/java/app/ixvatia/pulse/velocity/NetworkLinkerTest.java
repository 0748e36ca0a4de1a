/*
 * The proxy's side of network linking and its report: the secret offered to a backend a player
 * reaches, the backend's acknowledgement, a rotated secret, and the backends and roster a push
 * carries.
 */
package app.ixvatia.pulse.velocity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.ixvatia.pulse.common.config.PulseConfig;
import app.ixvatia.pulse.common.config.StateStore;
import app.ixvatia.pulse.common.core.PulseCore;
import app.ixvatia.pulse.common.core.TestCores;
import app.ixvatia.pulse.common.json.Json;
import app.ixvatia.pulse.common.network.LinkMessage;
import app.ixvatia.pulse.testing.FakeApi;
import app.ixvatia.pulse.testing.Fakes;
import app.ixvatia.pulse.testing.TestPlatform;

import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.event.player.ServerPostConnectEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NetworkLinkerTest {
    @TempDir
    Path dir;
    /**
     * Built with a null folder only for its logger; the linker's output lands in logs.log.
     */
    private final TestPlatform logs = new TestPlatform(null);
    /**
     * Collects the payload (the second argument) of each sendPluginMessage to lobby, in order.
     */
    private final List<byte[]> sent = new ArrayList<>();
    /**
     * Handed to lobby as a constant answer, so players added later show up in lobby's
     * getPlayersConnected.
     */
    private final List<Player> onLobby = new ArrayList<>();
    private final RegisteredServer lobby = Fakes.of(RegisteredServer.class,
            "getServerInfo", new ServerInfo("lobby", new InetSocketAddress("127.0.0.1", 25501)),
            "getPlayersConnected", onLobby,
            "sendPluginMessage", (Function<Object[], Object>) a -> sent.add((byte[]) a[1]));
    /**
     * Reuses lobby's own ServerInfo instance, so a message from this connection is attributed to
     * backend "lobby".
     */
    private final ServerConnection connection = Fakes.of(ServerConnection.class,
            "getServer", lobby, "getServerInfo", lobby.getServerInfo());
    /**
     * Only "rank.vip" is granted, which the second test's config maps to group vip.
     */
    private final Player alice = Fakes.of(Player.class, "getUsername", "Alice",
            "getCurrentServer", Optional.of(connection),
            "hasPermission", (Function<Object[], Object>) a -> a[0].equals("rank.vip"));

    @Test
    void offersTheSecretToABackendAPlayerReachesAndRecordsItsAcknowledgement() {
        // The endpoint is read through a supplier on each use, not fixed at construction.
        NetworkLinker linker = new NetworkLinker(logs.logger(), () -> "https://api.example");
        linker.onServerConnected(new ServerPostConnectEvent(alice));
        assertTrue(sent.isEmpty(), "nothing to offer before the proxy has a secret");

        linker.setSecret("s1");
        // Two connects to the same backend under one secret must yield a single offer, so the size
        // below is 1, not 2.
        linker.onServerConnected(new ServerPostConnectEvent(alice));
        linker.onServerConnected(new ServerPostConnectEvent(alice));
        assertEquals(1, sent.size());
        LinkMessage offer = LinkMessage.decode(sent.get(0));
        assertEquals("s1", offer.secret);
        assertEquals("https://api.example", offer.endpoint);
        assertEquals("lobby", offer.backendName);

        // The connection is the source, so the acknowledgement is recorded under "lobby" with
        // version "1.1.3".
        PluginMessageEvent ack = new PluginMessageEvent(connection, NetworkLinker.CHANNEL, LinkMessage.ack("1.1.3").encode());
        linker.onPluginMessage(ack);
        assertEquals(Map.of("lobby", "1.1.3"), linker.acknowledged());
        // Marked handled, so the acknowledgement does not travel on past the proxy.
        assertFalse(ack.getResult().isAllowed());

        // A rotated secret is offered again, and the backend must acknowledge it again.
        linker.setSecret("s2");
        // Rotation drops every recorded acknowledgement.
        assertEquals(Map.of(), linker.acknowledged());
        linker.onServerConnected(new ServerPostConnectEvent(alice));
        // Index 1 is the second offer overall, the first made after rotation.
        assertEquals("s2", LinkMessage.decode(sent.get(1)).secret);
    }

    @Test
    void pushesTheBackendsAndARosterWithEachPlayersServerAndGroup() throws Exception {
        // Gives lobby one player. games answers getPlayersConnected with the fake's empty list, so
        // it counts 0.
        onLobby.add(alice);
        RegisteredServer games = Fakes.of(RegisteredServer.class,
                "getServerInfo", new ServerInfo("games", new InetSocketAddress("127.0.0.1", 25502)));
        ProxyServer proxy = Fakes.of(ProxyServer.class, "getAllServers", List.of(lobby, games),
                "getAllPlayers", List.of(alice), "getPlayerCount", 1);
        try (FakeApi api = new FakeApi()) {
            // The player_groups entry maps group vip to permission rank.vip, which only alice
            // holds.
            Files.writeString(dir.resolve("config.yml"), "endpoint: " + api.endpoint()
                    + "\ntoken: t\nplayer_groups:\n  vip: rank.vip\n");
            PulseConfig config = PulseConfig.load(dir);
            NetworkLinker linker = new NetworkLinker(logs.logger(), config::endpoint);
            TestPlatform.Scheduler scheduler = new TestPlatform.Scheduler();
            // The core reads time from this counter, so the test moves time forward instead of
            // sleeping.
            AtomicLong clock = new AtomicLong(System.currentTimeMillis());
            // The real VelocityPlatform is used with the test scheduler swapped in, so pushes
            // happen only on scheduler.tick().
            PulseCore core = TestCores.create(
                    TestPlatform.driving(new VelocityPlatform(proxy, logs.logger(), dir, linker), scheduler),
                    config, StateStore.load(dir), clock::get);
            core.start();
            // The ingest answer lists roster as accepted. The body of the second push, made after
            // this answer came back, is the one checked below.
            api.answer("/v1/ingest", 200, "{\"accepts\":[\"roster\"]}");
            scheduler.tick();
            // Advances the core's clock 30000 ms between the two ticks.
            clock.addAndGet(30_000);
            scheduler.tick();
            core.shutdown();

            List<FakeApi.Request> pushes = api.requests("/v1/ingest");
            Map<String, Object> body = Json.parseObject(pushes.get(1).body());
            List<Object> backends = Json.list(Json.map(body, "meta"), "backends");
            // The address is rendered host:port, and parsed JSON numbers arrive as Long, hence 1L.
            assertEquals(Map.of("name", "lobby", "address", "127.0.0.1:25501", "players", 1L, "reachable", true),
                    backends.get(0));
            assertEquals(0L, ((Map<?, ?>) backends.get(1)).get("players"));
            Map<String, Object> roster = Json.map(body, "roster");
            // Alice's group comes from her rank.vip permission through player_groups.
            assertEquals(List.of(Map.of("name", "Alice", "server", "lobby", "group", "vip")), Json.list(roster, "players"));
            assertEquals(List.of("vip"), Json.list(roster, "groups"));
        }
    }
}
