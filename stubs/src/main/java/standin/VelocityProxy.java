/*
 * Stand-in for a Velocity proxy, which cannot be had here: the host's part and no more. It loads
 * the plugin jar in a class loader of its own, reads main from velocity-plugin.json and builds the
 * plugin with Guice as Velocity does (ProxyServer, an slf4j Logger, the @DataDirectory Path
 * plugins/<id>/ and bStats' own Metrics.Factory), registers it as a listener and fires
 * ProxyInitializeEvent. Backends come from the arguments; a player sent to one gets a TCP
 * connection to it that carries plugin messages both ways (see LinkFrames). slf4j logs through
 * Log4j2, as on Velocity.
 *
 * Usage: java -cp stubs/target/pulse-stubs-1.0.jar standin.VelocityProxy
 *            [--folder proxy] [--jar target/pulse-1.1.3.jar] [--max-players 500] name=host:port...
 * Console: vpulse ..., as <player> vpulse ..., tab <command line>,
 *          join <player> <backend> [permission...], quit <player>, stop
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.velocitypowered.api.command.Command;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.player.ServerPostConnectEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.config.ProxyConfig;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;
import com.velocitypowered.api.proxy.server.ServerPing;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.apache.logging.log4j.LogManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The Velocity proxy stand-in. */
public final class VelocityProxy implements ProxyServer, ProxyConfig, PluginManager, ChannelRegistrar,
        EventManager, CommandManager {
    private static final int CONNECT_TIMEOUT_MS = 2_000;

    private final Logger log = LoggerFactory.getLogger("Proxy");
    private final int maxPlayers;
    private final Map<String, Backend> backends = new LinkedHashMap<>();
    private final List<ProxyPlayer> players = new CopyOnWriteArrayList<>();
    private final List<PluginContainer> plugins = new ArrayList<>();
    private final Set<ChannelIdentifier> channels = new HashSet<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Map<String, SimpleCommand> commands = new LinkedHashMap<>();
    private final CommandSource console = new ConsoleSource();

    private VelocityProxy(int maxPlayers) {
        this.maxPlayers = maxPlayers;
    }

    public static void main(String[] args) throws Exception {
        Options options = new Options(args);
        VelocityProxy proxy = new VelocityProxy(options.getInt("max-players", 500));
        for (String backend : options.positional()) {
            String[] nameAndAddress = backend.split("=", 2);
            String[] hostAndPort = nameAndAddress[1].split(":", 2);
            InetSocketAddress address = InetSocketAddress.createUnresolved(hostAndPort[0], Integer.parseInt(hostAndPort[1]));
            proxy.backends.put(nameAndAddress[0], proxy.new Backend(new ServerInfo(nameAndAddress[0], address)));
        }
        Path folder = Path.of(options.get("folder", "proxy"));
        proxy.log.info("Starting the Velocity proxy stand-in in {} with backends {}", folder, proxy.backends.keySet());
        proxy.loadPlugin(Path.of(options.get("jar", "target/pulse-1.1.3.jar")), folder.resolve("plugins"));
        proxy.fire(new ProxyInitializeEvent());
        proxy.readConsole();
    }

    private void loadPlugin(Path jar, Path pluginsFolder) throws IOException, ClassNotFoundException {
        URLClassLoader loader = new URLClassLoader(new URL[]{jar.toUri().toURL()}, getClass().getClassLoader());
        JsonObject description;
        try (InputStream in = loader.getResourceAsStream("velocity-plugin.json")) {
            if (in == null) throw new IOException(jar + " has no velocity-plugin.json");
            description = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        String id = description.get("id").getAsString();
        Class<?> main = Class.forName(description.get("main").getAsString(), true, loader);
        Object plugin = Guice.createInjector(new AbstractModule() {
            @Override
            protected void configure() {
                // Only ProxyServer, the slf4j Logger and the @DataDirectory Path are bound here,
                // while Velocity also binds the plugin's PluginContainer, PluginDescription and
                // ExecutorService and the plugin, event and command managers; the dependencies in
                // velocity-plugin.json are not read either.
                bind(ProxyServer.class).toInstance(VelocityProxy.this);
                bind(Logger.class).toInstance(LoggerFactory.getLogger(id));
                bind(Path.class).annotatedWith(DataDirectory.class).toInstance(pluginsFolder.resolve(id));
            }
        }).getInstance(main);
        plugins.add(() -> Optional.of(plugin));
        register(plugin, plugin);
        log.info("Loaded plugin {} {}", id, description.get("version").getAsString());
    }

    // ------------------------------------------------------------------ the console

    private void readConsole() throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            // Only leading space goes: a trailing one matters to tab completion.
            line = line.stripLeading();
            if (line.isBlank()) continue;
            try {
                consoleLine(line);
            } catch (RuntimeException e) {
                log.error("The console command failed", e);
            }
        }
        // No console (standard input closed): keep running until the process is stopped.
        try {
            Thread.currentThread().join();
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    private void consoleLine(String line) {
        String[] words = line.split("\\s+");
        switch (words[0].toLowerCase()) {
            case "as" -> {
                ProxyPlayer player = words.length > 2 ? player(words[1]) : null;
                if (player == null) {
                    log.info("Usage: as <online player> <command line>");
                } else {
                    dispatch(player, line.split("\\s+", 3)[2]);
                }
            }
            case "tab" -> log.info("Completions: {}", suggest(console, line.length() > 4 ? line.substring(4) : ""));
            case "join" -> {
                Backend backend = words.length > 2 ? backends.get(words[2]) : null;
                if (backend == null) {
                    log.info("Usage: join <player> <backend> [permission...]; backends: {}", backends.keySet());
                } else {
                    join(words[1], backend, Arrays.asList(words).subList(3, words.length));
                }
            }
            case "quit" -> {
                ProxyPlayer player = words.length > 1 ? player(words[1]) : null;
                if (player != null) quit(player);
            }
            case "stop" -> {
                log.info("Shutting down the proxy");
                fire(new ProxyShutdownEvent());
                LogManager.shutdown();
                System.exit(0);
            }
            default -> dispatch(console, line);
        }
    }

    private void dispatch(CommandSource source, String commandLine) {
        String[] words = commandLine.strip().split("\\s+");
        SimpleCommand command = commands.get(words[0].toLowerCase());
        Invocation invocation = new Invocation(source, words[0], Arrays.copyOfRange(words, 1, words.length));
        if (command == null || !command.hasPermission(invocation)) {
            source.sendMessage(Component.text("Unknown command. Try: vpulse, as, tab, join, quit, stop"));
            return;
        }
        command.execute(invocation);
    }

    /** Split as a client does: a trailing space starts a new, empty argument. */
    private List<String> suggest(CommandSource source, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        SimpleCommand command = commands.get(words[0].toLowerCase());
        Invocation invocation = new Invocation(source, words[0], Arrays.copyOfRange(words, 1, words.length));
        if (command == null || words.length < 2 || !command.hasPermission(invocation)) return List.of();
        return command.suggest(invocation);
    }

    private record Invocation(CommandSource source, String alias, String[] arguments)
            implements SimpleCommand.Invocation {
    }

    // ------------------------------------------------------------------ players

    private ProxyPlayer player(String name) {
        for (ProxyPlayer player : players) {
            if (player.name.equalsIgnoreCase(name)) return player;
        }
        return null;
    }

    private void join(String name, Backend backend, List<String> permissions) {
        ProxyPlayer already = player(name);
        if (already != null) quit(already);
        ProxyPlayer player = new ProxyPlayer(name, new HashSet<>(permissions));
        players.add(player);
        log.info("{} has connected", name);
        // Only PostLoginEvent and, once the socket is open, ServerPostConnectEvent are fired,
        // where Velocity also fires its login and server pre-connect and connected events; a
        // failed connection fires nothing more and leaves the player online with no server.
        fire(new PostLoginEvent(player));
        try {
            player.connect(backend);
        } catch (IOException e) {
            log.warn("{} could not connect to {}: {}", name, backend.info.getName(), e.toString());
            return;
        }
        log.info("{} -> {}", name, backend.info.getName());
        fire(new ServerPostConnectEvent(player));
    }

    /**
     * No DisconnectEvent is fired here, unlike Velocity, so a plugin hears of a quit only through
     * getAllPlayers and getCurrentServer.
     */
    private void quit(ProxyPlayer player) {
        players.remove(player);
        player.disconnect();
        log.info("{} has disconnected", player.name);
    }

    // ------------------------------------------------------------------ events

    private record Handler(Object plugin, Object listener, Method method) {
    }

    @Override
    public void register(Object plugin, Object listener) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(Subscribe.class) && method.getParameterCount() == 1) {
                // Listener classes need not be public, as on a real host.
                method.setAccessible(true);
                handlers.add(new Handler(plugin, listener, method));
            }
        }
    }

    /** Calls every subscriber whose parameter takes the event, on the calling thread. */
    private void fire(Object event) {
        // Subscribers run at once on the calling thread in registration order, ignoring any
        // @Subscribe order, whereas Velocity's fire runs them on its event executor by PostOrder
        // and returns a CompletableFuture.
        for (Handler handler : handlers) {
            if (handler.method.getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.method.invoke(handler.listener, event);
                } catch (ReflectiveOperationException e) {
                    log.error("Could not pass {} to {}", event.getClass().getSimpleName(), handler.listener, e);
                }
            }
        }
    }

    // ------------------------------------------------------------------ ProxyServer

    @Override
    public Collection<RegisteredServer> getAllServers() {
        return List.copyOf(backends.values());
    }

    @Override
    public Collection<Player> getAllPlayers() {
        return List.copyOf(players);
    }

    @Override
    public int getPlayerCount() {
        return players.size();
    }

    @Override
    public ProxyConfig getConfiguration() {
        return this;
    }

    @Override
    public int getShowMaxPlayers() {
        return maxPlayers;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public Collection<PluginContainer> getPlugins() {
        return List.copyOf(plugins);
    }

    @Override
    public ChannelRegistrar getChannelRegistrar() {
        return this;
    }

    @Override
    public void register(ChannelIdentifier... identifiers) {
        channels.addAll(Arrays.asList(identifiers));
    }

    @Override
    public EventManager getEventManager() {
        return this;
    }

    @Override
    public CommandManager getCommandManager() {
        return this;
    }

    @Override
    public CommandMeta.Builder metaBuilder(String alias) {
        List<String> aliases = new ArrayList<>(List.of(alias));
        Object[] plugin = new Object[1];
        return new CommandMeta.Builder() {
            @Override
            public CommandMeta.Builder aliases(String... more) {
                aliases.addAll(Arrays.asList(more));
                return this;
            }

            @Override
            public CommandMeta.Builder plugin(Object owner) {
                plugin[0] = owner;
                return this;
            }

            @Override
            public CommandMeta build() {
                return new Meta(List.copyOf(aliases), plugin[0]);
            }
        };
    }

    private record Meta(Collection<String> getAliases, Object getPlugin) implements CommandMeta {
    }

    @Override
    public void register(CommandMeta meta, Command command) {
        // Every command is cast to SimpleCommand, so registering a BrigadierCommand or RawCommand,
        // which Velocity accepts, throws ClassCastException here.
        for (String alias : meta.getAliases()) commands.put(alias.toLowerCase(), (SimpleCommand) command);
    }

    // ------------------------------------------------------------------ backends and players

    private final class Backend implements RegisteredServer {
        final ServerInfo info;

        Backend(ServerInfo info) {
            this.info = info;
        }

        @Override
        public ServerInfo getServerInfo() {
            return info;
        }

        @Override
        public Collection<Player> getPlayersConnected() {
            List<Player> on = new ArrayList<>();
            for (ProxyPlayer player : players) {
                if (player.connection != null && player.connection.backend == this) on.add(player);
            }
            return on;
        }

        /** Succeeds when the backend's port accepts a connection. */
        @Override
        public CompletableFuture<ServerPing> ping() {
            // Only a TCP connect is tried and an empty ServerPing comes back, with no description,
            // version or player counts; Velocity performs a real status ping and returns what the
            // backend reports.
            return CompletableFuture.supplyAsync(() -> {
                try (Socket socket = new Socket()) {
                    socket.connect(resolved(), CONNECT_TIMEOUT_MS);
                    return new ServerPing();
                } catch (IOException e) {
                    throw new CompletionException(e);
                }
            });
        }

        @Override
        public boolean sendPluginMessage(ChannelIdentifier identifier, byte[] data) {
            for (ProxyPlayer player : players) {
                BackendConnection connection = player.connection;
                if (connection != null && connection.backend == this) return connection.send(identifier, data);
            }
            return false;
        }

        InetSocketAddress resolved() {
            return new InetSocketAddress(info.getAddress().getHostString(), info.getAddress().getPort());
        }
    }

    private final class BackendConnection implements ServerConnection {
        final ProxyPlayer player;
        final Backend backend;
        final Socket socket;
        final DataOutputStream out;

        BackendConnection(ProxyPlayer player, Backend backend, Socket socket) throws IOException {
            this.player = player;
            this.backend = backend;
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        @Override
        public RegisteredServer getServer() {
            return backend;
        }

        @Override
        public ServerInfo getServerInfo() {
            return backend.info;
        }

        @Override
        public Player getPlayer() {
            return player;
        }

        boolean send(ChannelIdentifier identifier, byte[] data) {
            try {
                LinkFrames.writeMessage(out, identifier.getId(), data);
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        /** Fires each message the backend sends, until it closes the connection. */
        void readMessages() {
            try {
                LinkFrames.readMessages(new DataInputStream(socket.getInputStream()), (channel, data) -> {
                    MinecraftChannelIdentifier identifier = MinecraftChannelIdentifier.from(channel);
                    // A message on a channel that is not registered is dropped, and the event's
                    // result is ignored, so nothing is ever forwarded on to the player the way
                    // Velocity forwards unhandled messages.
                    if (channels.contains(identifier)) fire(new PluginMessageEvent(this, identifier, data));
                });
            } catch (IOException e) {
                // closed by either side
            }
            if (player.connection == this) {
                player.connection = null;
                log.info("{} lost the connection to {}", player.name, backend.info.getName());
            }
        }
    }

    private final class ProxyPlayer implements Player {
        final String name;
        final Set<String> permissions;
        volatile BackendConnection connection;
        /** How long the last connection to a backend took to open, -1 before the first. */
        volatile long ping = -1;

        ProxyPlayer(String name, Set<String> permissions) {
            this.name = name;
            this.permissions = permissions;
        }

        void connect(Backend backend) throws IOException {
            Socket socket = new Socket();
            long start = System.nanoTime();
            socket.connect(backend.resolved(), CONNECT_TIMEOUT_MS);
            // Unlike Velocity, where getPing is the client's latency to the proxy, this is the
            // milliseconds the TCP connect to the backend took.
            ping = (System.nanoTime() - start) / 1_000_000;
            BackendConnection next = new BackendConnection(this, backend, socket);
            LinkFrames.writeLogin(next.out, name);
            disconnect();
            connection = next;
            Thread reader = new Thread(next::readMessages, "Link " + name);
            reader.setDaemon(true);
            reader.start();
        }

        void disconnect() {
            BackendConnection current = connection;
            connection = null;
            if (current != null) {
                try {
                    current.socket.close();
                } catch (IOException ignored) {
                    // already gone
                }
            }
        }

        @Override
        public String getUsername() {
            return name;
        }

        @Override
        public long getPing() {
            return ping;
        }

        @Override
        public Optional<ServerConnection> getCurrentServer() {
            return Optional.ofNullable(connection);
        }

        @Override
        public boolean hasPermission(String permission) {
            return permissions.contains(permission);
        }

        @Override
        public void sendMessage(Component message) {
            System.out.println("[to " + name + "] " + PlainTextComponentSerializer.plainText().serialize(message));
        }
    }

    private static final class ConsoleSource implements CommandSource {
        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            System.out.println(PlainTextComponentSerializer.plainText().serialize(message));
        }
    }
}
