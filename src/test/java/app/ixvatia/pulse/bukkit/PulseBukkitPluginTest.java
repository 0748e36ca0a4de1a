/*
 * Pulse on a Bukkit server as the server starts it: plugin.yml read, the main class built and
 * enabled against a test server, then /pulse run through the command the plugin set.
 */
package app.ixvatia.pulse.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.ixvatia.pulse.common.json.Json;
import app.ixvatia.pulse.testing.FakeApi;
import app.ixvatia.pulse.testing.Fakes;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A fake server installed through Bukkit.setServer records what the plugin registers with the
 * plugin manager and the messenger, and JavaPluginLoader builds the real main class from
 * target/classes, whose data folder the tests find at dir/Pulse. Tests either enable on an empty
 * folder, so the template is written, or call registeredBefore to write a config and state that
 * leave the plugin already linked. Commands go through the PluginCommand the plugin set up, with
 * fake senders whose messages land in said; replies may come later, so each check first waits with
 * awaitSaid.
 */
class PulseBukkitPluginTest {
    @TempDir
    Path dir;
    private FakeApi api;
    private JavaPlugin plugin;
    private final List<Object> listeners = new ArrayList<>();
    private final List<String> channels = new ArrayList<>();
    private final List<Object> disabled = new ArrayList<>();
    /**
     * sendMessage may be called from another thread while awaitSaid reads the list, so a
     * copy-on-write list is used.
     */
    private final List<String> said = new CopyOnWriteArrayList<>();

    /**
     * Gives a lambda the Function type Fakes looks for when it sits among plain Object arguments,
     * where it would otherwise have no target type.
     */
    private static Function<Object[], Object> call(Function<Object[], Object> f) {
        return f;
    }

    @BeforeEach
    void setUp() throws Exception {
        api = new FakeApi();
        Bukkit.setServer(Fakes.of(Server.class,
                "getBukkitVersion", "1.21.4-R0.1-SNAPSHOT",
                "getWorldContainer", dir.toFile(),
                "getPluginManager", Fakes.of(PluginManager.class,
                        "registerEvents", call(a -> listeners.add(a[0])),
                        "disablePlugin", call(a -> disabled.add(a[0]))),
                "getMessenger", Fakes.of(Messenger.class,
                        "registerIncomingPluginChannel", call(a -> {
                            // registerIncomingPluginChannel returns a registration object rather
                            // than a boolean, so the fake records the channel and answers null
                            // instead of add's Boolean.
                            channels.add("in " + a[1]);
                            return null;
                        }),
                        "registerOutgoingPluginChannel", call(a -> channels.add("out " + a[1]))),
                "getScheduler", Fakes.of(BukkitScheduler.class)));
        // target/classes holds plugin.yml and the classes, as the jar does.
        plugin = new JavaPluginLoader().loadPlugin(new File("target/classes"), dir.toFile());
    }

    @AfterEach
    void tearDown() {
        // Runs after every test, each of which enables the plugin first, so whatever onEnable
        // started is stopped before the FakeApi closes.
        plugin.onDisable();
        api.close();
    }

    /** A plugin that registered on an earlier run. */
    private void registeredBefore() throws Exception {
        Path folder = Files.createDirectories(dir.resolve("Pulse"));
        // The token here is the one the follow test later expects as the Bearer header, and
        // server_id gives the srv-1 seen in status and in the rename and unlink paths.
        Files.writeString(folder.resolve("config.yml"), "endpoint: " + api.endpoint() + "\ntoken: tok-1\n");
        Files.writeString(folder.resolve("state.properties"), "server_id=srv-1\n");
        plugin.onEnable();
    }

    private CommandSender sender(String... permissions) {
        Set<String> granted = Set.of(permissions);
        // Pairs of a section sign and the next character are removed, so assertions compare text
        // without colour codes.
        return Fakes.of(CommandSender.class,
                "sendMessage", call(a -> said.add(((String) a[0]).replaceAll("§.", ""))),
                "hasPermission", call(a -> granted.contains(a[0])));
    }

    private void run(CommandSender sender, String line) {
        // An empty line must give no arguments at all, since splitting an empty string yields one
        // empty argument.
        plugin.getCommand("pulse").execute(sender, "pulse", line.isEmpty() ? new String[0] : line.split(" "));
    }

    private void awaitSaid(String text) {
        // Waits until any message received so far contains the text, as replies that need the API
        // can arrive after execute returns.
        Fakes.await(() -> said.stream().anyMatch(s -> s.contains(text)));
    }

    @Test
    void startsFromPluginYmlWithTheTemplateTheCommandTheJoinListenerAndTheLinkChannel() throws Exception {
        plugin.onEnable();
        Path folder = dir.resolve("Pulse");
        // With no config present, enabling writes the template, recognised by its enabled_metrics
        // key.
        assertTrue(Files.readString(folder.resolve("config.yml")).contains("enabled_metrics:"));
        assertTrue(Files.exists(folder.resolve("state.properties")));
        // The plugin registers itself as the only event listener, then opens pulse:link for
        // incoming and outgoing messages in that order.
        assertEquals(List.of(plugin), listeners);
        assertEquals(List.of("in pulse:link", "out pulse:link"), channels);
        run(sender("pulse.admin"), "");
        // With no token yet, status reports registering against the template's default endpoint
        // rather than the FakeApi.
        awaitSaid("Status: registering with https://api.collector.example");
        assertTrue(disabled.isEmpty());
    }

    @Test
    void aStartupFailureDisablesPulseAlone() throws Exception {
        // A plain file where the data folder belongs makes start-up fail, and the plugin must ask
        // only for itself to be disabled.
        Files.writeString(dir.resolve("Pulse"), "a file where the data folder belongs");
        plugin.onEnable();
        assertEquals(List.of(plugin), disabled);
    }

    @Test
    void statusShowsTheLinkAndTheTickSource() throws Exception {
        registeredBefore();
        run(sender("pulse.follow"), "status");
        awaitSaid("Tick source: tick counting");
        // The collected messages are the failure text, so a mismatch shows everything that was
        // said.
        assertTrue(said.contains("Pulse › Linked to " + api.endpoint() + " (server srv-1)"), said.toString());
        assertTrue(said.contains("Pulse › Status: reporting every 30s"), said.toString());
    }

    @Test
    void followGivesACodeOnlyWithThePermission() throws Exception {
        registeredBefore();
        run(sender("pulse.admin"), "follow");
        // pulse.admin alone does not grant follow.
        awaitSaid("You do not have permission.");
        run(sender("pulse.follow"), "follow");
        // The code that comes back is the FakeApi's answer, and the request carries the token from
        // config.yml.
        awaitSaid("ABC123");
        assertEquals("Bearer tok-1", api.requests("/v1/follow/request").get(0).header("Authorization"));
    }

    @Test
    void renameSavesTheCleanNameThenRenamesOnTheApiAndRefusesAnEmptyOne() throws Exception {
        registeredBefore();
        // The colour code is removed before the name is both saved to config.yml and sent to the
        // rename endpoint.
        run(sender("pulse.admin"), "rename &bLobby North");
        awaitSaid("Renamed to \"Lobby North\".");
        assertTrue(Files.readString(dir.resolve("Pulse/config.yml")).contains("name: Lobby North"));
        assertEquals("Lobby North", Json.parseObject(api.requests("/v1/servers/srv-1/rename").get(0).body()).get("name"));
        // A name made only of a colour code is empty once cleaned and is refused.
        run(sender("pulse.admin"), "rename &c");
        awaitSaid("That name is empty once colour codes are removed.");
    }

    @Test
    void reloadTakesANewEndpointAtOnce() throws Exception {
        registeredBefore();
        // The second API closes when the block ends, after proving the follow request reached it
        // at once, with no restart.
        try (FakeApi moved = new FakeApi()) {
            Files.writeString(dir.resolve("Pulse/config.yml"), "endpoint: " + moved.endpoint() + "\ntoken: tok-1\n");
            run(sender("pulse.admin"), "reload");
            awaitSaid("Config reloaded.");
            run(sender("pulse.follow"), "follow");
            awaitSaid("ABC123");
            assertEquals(1, moved.requests("/v1/follow/request").size());
        }
        // An unclosed flow sequence is not valid YAML, so reading the config fails and reload
        // reports it to the sender.
        Files.writeString(dir.resolve("Pulse/config.yml"), "endpoint: [unclosed\n");
        run(sender("pulse.admin"), "reload");
        awaitSaid("Could not read config.yml");
    }

    @Test
    void unlinkRevokesOnlyWithConfirm() throws Exception {
        registeredBefore();
        // Without confirm the command only warns and sends nothing to the unlink endpoint.
        run(sender("pulse.admin"), "unlink");
        awaitSaid("It cannot be undone.");
        assertTrue(api.requests("/v1/servers/srv-1/unlink").isEmpty());
        run(sender("pulse.admin"), "unlink confirm");
        awaitSaid("Unlinked.");
        assertEquals(1, api.requests("/v1/servers/srv-1/unlink").size());
        // After a confirmed unlink the token is gone from config.yml.
        assertFalse(Files.readString(dir.resolve("Pulse/config.yml")).contains("tok-1"));
    }

    @Test
    void tabCompletionOffersWhatTheSenderMayRun() throws Exception {
        registeredBefore();
        PluginCommand command = plugin.getCommand("pulse");
        // Completion matches the typed prefix regardless of case and lists only subcommands the
        // sender's permissions allow, so pulse.admin sees rename and reload but not status or
        // follow.
        assertEquals(List.of("rename", "reload"), command.tabComplete(sender("pulse.admin"), "pulse", new String[]{"Re"}));
        assertEquals(List.of("status", "follow"), command.tabComplete(sender("pulse.follow"), "pulse", new String[]{""}));
        // After unlink the only completion for the second argument is confirm.
        assertEquals(List.of("confirm"), command.tabComplete(sender("pulse.admin"), "pulse", new String[]{"unlink", ""}));
        // A sender with no permissions is offered nothing.
        assertEquals(List.of(), command.tabComplete(sender(), "pulse", new String[]{""}));
    }

    @Test
    void networkPointsToTheProxy() throws Exception {
        registeredBefore();
        // A sender with no permissions still gets exactly one line pointing to the proxy's
        // command.
        run(sender(), "network");
        assertEquals(1, said.size());
        assertTrue(said.get(0).contains("Run /vpulse network on the Velocity console"), Arrays.toString(said.toArray()));
    }
}
