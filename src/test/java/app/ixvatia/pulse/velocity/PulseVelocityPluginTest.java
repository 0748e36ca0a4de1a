/*
 * Pulse on a Velocity proxy as the proxy starts it: built by Guice with the proxy, a logger, the
 * data directory and bStats' factory, initialised, then /vpulse run through the command it
 * registered, against a proxy with two backends and one player.
 */
package app.ixvatia.pulse.velocity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.ixvatia.pulse.common.PulseVersion;
import app.ixvatia.pulse.testing.FakeApi;
import app.ixvatia.pulse.testing.Fakes;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PulseVelocityPluginTest {
    @TempDir
    Path dir;
    /**
     * A new fake API is built for each test and closed in tearDown.
     */
    private FakeApi api;
    private PulseVelocityPlugin plugin;
    /**
     * Each channel identifier passed to register is added separately, so the list matches the
     * registered channels one for one.
     */
    private final List<Object> channels = new ArrayList<>();
    /**
     * Keeps register's second argument, the listener; the first is the plugin.
     */
    private final List<Object> listeners = new ArrayList<>();
    private final List<CommandMeta> metas = new ArrayList<>();
    /**
     * The last SimpleCommand registered; tests run /vpulse through it.
     */
    private SimpleCommand command;
    /**
     * The follow reply is polled by Fakes.await while sendMessage may still be adding lines, so a
     * copy-on-write list is used.
     */
    private final List<String> said = new CopyOnWriteArrayList<>();

    /**
     * Gives a lambda the Function<Object[], Object> target type. Passed straight into Fakes.of's
     * Object varargs, it would have no functional interface to compile against.
     */
    private static Function<Object[], Object> call(Function<Object[], Object> f) {
        return f;
    }

    private static RegisteredServer backend(String name, int port) {
        // Only getServerInfo is answered, so getPlayersConnected falls back to an empty list and
        // each backend counts 0 players.
        return Fakes.of(RegisteredServer.class, "getServerInfo", new ServerInfo(name, new InetSocketAddress("127.0.0.1", port)));
    }

    @BeforeEach
    void setUp() throws Exception {
        api = new FakeApi();
        Path data = Files.createDirectories(dir.resolve("plugins/pulse"));
        Files.writeString(data.resolve("config.yml"), "endpoint: " + api.endpoint() + "\ntoken: tok-1\n");
        // A state file with server_id srv-1 exists before the plugin starts.
        Files.writeString(data.resolve("state.properties"), "server_id=srv-1\n");
        ProxyServer proxy = Fakes.of(ProxyServer.class,
                "getAllServers", List.of(backend("lobby", 25501), backend("games", 25502)),
                "getChannelRegistrar", Fakes.of(ChannelRegistrar.class,
                        "register", call(a -> channels.addAll(List.of((Object[]) a[0])))),
                "getEventManager", Fakes.of(EventManager.class,
                        "register", call(a -> listeners.add(a[1]))),
                "getCommandManager", Fakes.of(CommandManager.class,
                        "metaBuilder", call(a -> metaBuilder((String) a[0])),
                        "register", call(a -> command = (SimpleCommand) a[1])));
        // Guice builds the plugin from these three bindings, as the proxy would inject it.
        plugin = Guice.createInjector(new AbstractModule() {
            @Override
            protected void configure() {
                bind(ProxyServer.class).toInstance(proxy);
                bind(Logger.class).toInstance(LoggerFactory.getLogger("pulse"));
                bind(Path.class).annotatedWith(DataDirectory.class).toInstance(data);
            }
        }).getInstance(PulseVelocityPlugin.class);
        // Called directly in place of the proxy's event delivery, so setUp ends with the command
        // already registered.
        plugin.onProxyInitialize(new ProxyInitializeEvent());
    }

    private CommandMeta.Builder metaBuilder(String alias) {
        List<String> aliases = new ArrayList<>(List.of(alias));
        // A one-element array lets the aliases lambda return the builder that is still being
        // created, so chained calls reach the same fake.
        CommandMeta.Builder[] builder = new CommandMeta.Builder[1];
        builder[0] = Fakes.of(CommandMeta.Builder.class,
                "aliases", call(a -> {
                    // Extra aliases are appended after the primary one, giving [vpulse, pulsev] in
                    // the first test.
                    aliases.addAll(List.of((String[]) a[0]));
                    return builder[0];
                }),
                "build", call(a -> {
                    // getAliases returns the live list, so any alias added before build is seen.
                    CommandMeta meta = Fakes.of(CommandMeta.class, "getAliases", aliases);
                    metas.add(meta);
                    return meta;
                }));
        return builder[0];
    }

    @AfterEach
    void tearDown() {
        // Shuts the plugin down before the fake API it talks to is closed.
        plugin.onProxyShutdown(new ProxyShutdownEvent());
        api.close();
    }

    private CommandSource source(String... permissions) {
        // Set.of rejects duplicate names. With no permissions, every hasPermission check answers
        // false.
        Set<String> granted = Set.of(permissions);
        return Fakes.of(CommandSource.class,
                "sendMessage", call(a -> said.add(PlainTextComponentSerializer.plainText().serialize((Component) a[0]))),
                "hasPermission", call(a -> granted.contains(a[0])));
    }

    private SimpleCommand.Invocation invocation(CommandSource source, String... arguments) {
        // The alias is always "vpulse", and no arguments means an empty array.
        return Fakes.of(SimpleCommand.Invocation.class, "source", source, "arguments", arguments, "alias", "vpulse");
    }

    @Test
    void initialiseSetsUpTheLinkChannelTheLinkerAndVpulseWithItsAlias() {
        assertEquals(List.of(NetworkLinker.CHANNEL), channels);
        assertTrue(listeners.get(0) instanceof NetworkLinker);
        assertEquals(List.of("vpulse", "pulsev"), List.copyOf(metas.get(0).getAliases()));
        // The state file written in setUp must still exist after initialise.
        assertTrue(Files.exists(dir.resolve("plugins/pulse/state.properties")));
    }

    @Test
    void statusShowsTheNetworkLine() {
        command.execute(invocation(source("pulse.follow"), "status"));
        // said.toString() is the failure message, so a mismatch shows every line sent.
        assertTrue(said.contains("vPulse › Ixvatia Pulse " + PulseVersion.VERSION
                + " on Velocity (proxy)"), said.toString());
        // Two backends come from the proxy fake, and none has acknowledged a secret, so 0 run
        // Pulse.
        assertTrue(said.contains("vPulse › Network: 2 backend(s) in velocity.toml, 0 running Pulse"), said.toString());
    }

    @Test
    void followGivesACode() {
        command.execute(invocation(source("pulse.follow"), "follow"));
        // The code may be sent from another thread. The test polls for up to five seconds and
        // fails with an AssertionError on timeout.
        Fakes.await(() -> said.contains("vPulse › ABC123"));
    }

    @Test
    void networkListsTheBackendsAndWhetherTheyRunPulse() {
        command.execute(invocation(source("pulse.admin"), "network"));
        // JUnit builds a new test instance per method, so said starts empty and index 0 is this
        // command's first line.
        assertEquals("vPulse › 2 backend(s), 0 confirmed running Pulse:", said.get(0));
        assertEquals("vPulse ›   lobby 0 online — waiting for a player to join it", said.get(1));
        command.execute(invocation(source("pulse.follow"), "network"));
        // Without pulse.admin, the last line sent is the refusal.
        assertEquals("vPulse › You do not have permission.", said.get(said.size() - 1));
    }

    @Test
    void suggestOffersWhatTheSourceMayRun() {
        // With both permissions and no arguments, all six subcommands are offered.
        assertEquals(List.of("status", "follow", "network", "rename", "reload", "unlink"),
                command.suggest(invocation(source("pulse.admin", "pulse.follow"))));
        // An empty first word with only pulse.follow narrows the list to the two follower
        // subcommands.
        assertEquals(List.of("status", "follow"), command.suggest(invocation(source("pulse.follow"), "")));
        // After "unlink", the only completion for the next word is confirm.
        assertEquals(List.of("confirm"), command.suggest(invocation(source("pulse.admin"), "unlink", "")));
    }
}
