/*
 * The backend's side of network linking: the proxy's offer on pulse:link, checked against this
 * server's endpoint, saved, acknowledged, then used to register as a backend; a server in online
 * mode, which has no proxy in front of it, takes no offer.
 */
package app.ixvatia.pulse.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test runs a real PulseCore on a TestPlatform whose clock only the test moves, with
 * config.yml pointing at a FakeApi, then hands LinkMessage bytes straight to the listener as if a
 * player connection carried them. Replies the listener sends through the fake player collect in
 * replies, and the saved secret is read back from the same PulseConfig the listener holds, so both
 * sides of the exchange are checked without a proxy or a client.
 */
class LinkChannelListenerTest {
    @TempDir
    Path dir;
    private FakeApi api;
    private TestPlatform platform;
    private PulseConfig config;
    private PulseCore core;
    private LinkChannelListener listener;
    /**
     * The core reads time only through this counter, so its timers advance only when the test adds
     * to it and then ticks the platform.
     */
    private final AtomicLong clock = new AtomicLong(System.currentTimeMillis());
    private final List<byte[]> replies = new ArrayList<>();
    /**
     * The function receives the call's arguments; in sendPluginMessage(plugin, channel, bytes) the
     * payload is the third, so a[2] is each reply's raw bytes.
     */
    private final Player player = Fakes.of(Player.class, "sendPluginMessage",
            (Function<Object[], Object>) a -> replies.add((byte[]) a[2]));

    @BeforeEach
    void setUp() throws Exception {
        // Offline, as a backend behind a proxy runs.
        Bukkit.setServer(Fakes.of(Server.class));
        api = new FakeApi();
        // The offer in the first test names the endpoint without the trailing slash written here
        // and is still accepted as this server's.
        Files.writeString(dir.resolve("config.yml"), "endpoint: " + api.endpoint() + "/\n");
        config = PulseConfig.load(dir);
        platform = new TestPlatform(dir);
        core = TestCores.create(platform, config, StateStore.load(dir), clock::get);
        core.start();
        platform.tick();
        Plugin plugin = Fakes.of(Plugin.class, "getLogger", Logger.getLogger("Pulse"));
        listener = new LinkChannelListener(plugin, core, config);
    }

    @AfterEach
    void tearDown() {
        core.shutdown();
        api.close();
    }

    @Test
    void takesTheProxysSecretAcknowledgesAndJoinsTheNetwork() {
        byte[] offer = LinkMessage.secret("s3cret", api.endpoint(), "lobby").encode();
        listener.onPluginMessageReceived(LinkMessage.CHANNEL, player, offer);
        assertEquals("s3cret", config.networkSecret());
        // The first reply must decode as an acknowledgement, sent back before any registration
        // happens.
        LinkMessage ack = LinkMessage.decode(replies.get(0));
        assertEquals(LinkMessage.TYPE_ACK, ack.type);

        // 121,000 ms moves the clock a little past two minutes, and the following tick lets the
        // core register again; the last register request is read because a start-up registration
        // may already be in the list.
        clock.addAndGet(121_000);
        platform.tick();
        List<FakeApi.Request> registrations = api.requests("/v1/servers/register");
        Map<String, Object> joined = Json.parseObject(registrations.get(registrations.size() - 1).body());
        assertEquals("backend", joined.get("role"));
        assertEquals("s3cret", joined.get("network_secret"));
        assertEquals("lobby", joined.get("network_name"));
    }

    @Test
    void refusesASecretFromAProxyReportingElsewhere() {
        // The offer names an endpoint other than this server's, so it must be refused.
        listener.onPluginMessageReceived(LinkMessage.CHANNEL, player,
                LinkMessage.secret("s3cret", "https://elsewhere.example", "lobby").encode());
        // An acknowledgement arriving unasked is also ignored: no secret is saved and nothing is
        // sent back.
        listener.onPluginMessageReceived(LinkMessage.CHANNEL, player, LinkMessage.ack("1.0").encode());
        assertEquals("", config.networkSecret());
        assertTrue(replies.isEmpty());
    }

    @Test
    void ignoresTheLinkChannelOnAServerInOnlineModeWhereOnlyClientsCanSendOnIt() {
        // Replacing the server with one that reports online mode makes the same valid offer go
        // unanswered.
        Bukkit.setServer(Fakes.of(Server.class, "getOnlineMode", true));
        listener.onPluginMessageReceived(LinkMessage.CHANNEL, player,
                LinkMessage.secret("s3cret", api.endpoint(), "lobby").encode());
        assertEquals("", config.networkSecret());
        assertTrue(replies.isEmpty());
    }
}
