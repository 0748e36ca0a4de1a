/*
 * Stand-in for a Bukkit server (Paper, Spigot), which cannot be had here: the host's part and no
 * more. It loads the plugin jar in a class loader of its own, gives it plugins/<name>/ under the
 * server folder and enables it, then runs a main thread at 20 ticks a second for scheduled tasks,
 * console lines and events. It has no getTPS, so a plugin counts ticks itself. Players join from
 * the console or arrive from the proxy stand-in over the loopback link port, and pulse:link
 * messages travel both ways over that player's connection. Logging runs through Log4j2 with
 * java.util.logging bridged to it, as on Paper.
 *
 * Usage: java -cp stubs/target/pulse-stubs-1.0.jar standin.BukkitServer
 *            [--folder server] [--jar target/pulse-1.1.3.jar] [--link-port 25501]
 *            [--version 1.21.4-R0.1-SNAPSHOT] [--max-players 20]
 * Console: pulse ..., as <player> pulse ..., tab <command line>, join <player> [permission...],
 *          quit <player>, stop
 */
package standin;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.plugin.messaging.PluginMessageListenerRegistration;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** The Bukkit server stand-in. */
public final class BukkitServer implements Server, PluginManager, Messenger, BukkitScheduler {
    private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50);
    /** Chunks a player keeps loaded in each direction around the one they stand in. */
    private static final int VIEW_DISTANCE = 2;

    private final Logger log = LogManager.getLogger("Server");
    private final File folder;
    private final String version;
    private final int maxPlayers;
    private final StandinWorld world = new StandinWorld("world");
    private final List<StandinPlayer> players = new CopyOnWriteArrayList<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Set<Plugin> disabled = new HashSet<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final Map<String, PluginMessageListenerRegistration> incoming = new HashMap<>();
    private final Set<String> outgoing = new HashSet<>();
    private final List<Task> tasks = new ArrayList<>();
    private final LinkedBlockingQueue<Runnable> mainQueue = new LinkedBlockingQueue<>();
    private final CommandSender console = new ConsoleSender();
    private long currentTick;
    private int joinedSoFar;
    private volatile boolean running = true;

    private BukkitServer(File folder, String version, int maxPlayers) {
        this.folder = folder;
        this.version = version;
        this.maxPlayers = maxPlayers;
    }

    public static void main(String[] args) throws Exception {
        // Before anything touches java.util.logging, so plugin loggers land in Log4j2.
        System.setProperty("java.util.logging.manager", "org.apache.logging.log4j.jul.LogManager");
        Options options = new Options(args);
        BukkitServer server = new BukkitServer(new File(options.get("folder", "server")),
                options.get("version", "1.21.4-R0.1-SNAPSHOT"), options.getInt("max-players", 20));
        Bukkit.setServer(server);
        server.log.info("Starting the Bukkit server stand-in {} in {}", server.version, server.folder);

        JavaPlugin plugin = new JavaPluginLoader().loadPlugin(
                new File(options.get("jar", "target/pulse-1.1.3.jar")), new File(server.folder, "plugins"));
        server.plugins.add(plugin);
        server.mainQueue.add(() -> {
            server.log.info("Enabling {}", plugin.getName());
            plugin.onEnable();
        });
        server.listenForProxy(options.getInt("link-port", 25501));
        server.readConsole();
        server.runMainThread();
    }

    // ------------------------------------------------------------------ main thread

    private void runMainThread() {
        long next = System.nanoTime();
        while (running) {
            currentTick++;
            for (Runnable work; (work = mainQueue.poll()) != null; ) runSafely(work);
            for (Task task : List.copyOf(tasks)) {
                if (!task.cancelled && task.nextTick <= currentTick) {
                    task.nextTick += task.period;
                    runSafely(task.work);
                }
            }
            next += TICK_NANOS;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                try {
                    TimeUnit.NANOSECONDS.sleep(wait);
                } catch (InterruptedException e) {
                    return;
                }
            } else {
                next = System.nanoTime();
            }
        }
    }

    private void runSafely(Runnable work) {
        try {
            work.run();
        } catch (Throwable t) {
            log.error("A task on the main thread failed", t);
        }
    }

    private void readConsole() {
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    // Only leading space goes: a trailing one matters to tab completion.
                    String command = line.stripLeading();
                    if (!command.isBlank()) mainQueue.add(() -> consoleLine(command));
                }
            } catch (IOException e) {
                log.warn("The console stopped: {}", e.toString());
            }
        }, "Console");
        reader.setDaemon(true);
        reader.start();
    }

    private void consoleLine(String line) {
        String[] words = line.split("\\s+");
        switch (words[0].toLowerCase()) {
            case "as" -> {
                StandinPlayer player = words.length > 2 ? player(words[1]) : null;
                if (player == null) {
                    log.info("Usage: as <online player> <command line>");
                } else {
                    dispatch(player, line.split("\\s+", 3)[2]);
                }
            }
            case "tab" -> {
                String commandLine = line.length() > 4 ? line.substring(4) : "";
                log.info("Completions: {}", tabComplete(console, commandLine));
            }
            case "join" -> {
                if (words.length < 2) {
                    log.info("Usage: join <player> [permission...]");
                } else {
                    join(words[1], Arrays.asList(words).subList(2, words.length), null);
                }
            }
            case "quit" -> {
                StandinPlayer player = words.length > 1 ? player(words[1]) : null;
                if (player != null) quit(player);
            }
            case "stop" -> stop();
            default -> dispatch(console, line);
        }
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.strip().split("\\s+");
        PluginCommand command = command(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Try: pulse, as, tab, join, quit, stop");
            return;
        }
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** Split as a client does: a trailing space starts a new, empty argument. */
    private List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        PluginCommand command = command(words[0]);
        if (command == null || words.length < 2) return List.of();
        return command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private PluginCommand command(String label) {
        for (JavaPlugin plugin : plugins) {
            PluginCommand command = plugin.getCommand(label.toLowerCase());
            if (command != null && !disabled.contains(plugin)) return command;
        }
        return null;
    }

    private void stop() {
        log.info("Stopping the server");
        for (JavaPlugin plugin : plugins) disablePlugin(plugin);
        running = false;
        LogManager.shutdown();
        System.exit(0);
    }

    // ------------------------------------------------------------------ players

    private StandinPlayer player(String name) {
        for (StandinPlayer player : players) {
            if (player.name.equalsIgnoreCase(name)) return player;
        }
        return null;
    }

    /** On the main thread. The link carries the player's client when they came from the proxy. */
    private StandinPlayer join(String name, Collection<String> permissions, DataOutputStream link) {
        StandinPlayer already = player(name);
        if (already != null) quit(already);
        StandinPlayer player = new StandinPlayer(name, new HashSet<>(permissions), link, joinedSoFar++);
        players.add(player);
        log.info("{} joined the game", name);
        callEvent(new PlayerJoinEvent(player));
        return player;
    }

    private void quit(StandinPlayer player) {
        if (players.remove(player)) log.info("{} left the game", player.name);
    }

    private void callEvent(Object event) {
        // Handlers run in the order they were registered, regardless of their priority or
        // ignoreCancelled, whereas Bukkit calls them by priority, from lowest up to monitor.
        for (Handler handler : List.copyOf(handlers)) {
            if (handler.method.getParameterTypes()[0].isInstance(event) && !disabled.contains(handler.plugin)) {
                try {
                    handler.method.invoke(handler.listener, event);
                } catch (ReflectiveOperationException e) {
                    log.error("Could not pass {} to {}", event.getClass().getSimpleName(), handler.plugin.getName(), e);
                }
            }
        }
    }

    // ------------------------------------------------------------------ the proxy's link

    private void listenForProxy(int port) throws IOException {
        ServerSocket socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        log.info("Waiting for players from the proxy on 127.0.0.1:{}", socket.getLocalPort());
        Thread acceptor = new Thread(() -> {
            while (running) {
                try {
                    Socket connection = socket.accept();
                    Thread reader = new Thread(() -> serveConnection(connection), "Link");
                    reader.setDaemon(true);
                    reader.start();
                } catch (IOException e) {
                    log.warn("The link port stopped: {}", e.toString());
                    return;
                }
            }
        }, "Link acceptor");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void serveConnection(Socket connection) {
        StandinPlayer[] player = new StandinPlayer[1];
        try (connection) {
            DataInputStream in = new DataInputStream(connection.getInputStream());
            // A connection that closes before its login frame was only a ping.
            String name = LinkFrames.readLogin(in);
            if (name == null) return;
            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            mainQueue.add(() -> player[0] = join(name, List.of(), out));
            LinkFrames.readMessages(in, (channel, data) -> mainQueue.add(() -> {
                PluginMessageListenerRegistration registration = incoming.get(channel);
                if (registration != null && player[0] != null) {
                    registration.getListener().onPluginMessageReceived(channel, player[0], data);
                }
            }));
        } catch (IOException e) {
            log.warn("The proxy's connection failed: {}", e.toString());
        }
        mainQueue.add(() -> {
            if (player[0] != null) quit(player[0]);
        });
    }

    // ------------------------------------------------------------------ Server

    @Override
    public String getBukkitVersion() {
        return version;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public Messenger getMessenger() {
        return this;
    }

    @Override
    public File getWorldContainer() {
        return folder;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(players);
    }

    @Override
    public int getMaxPlayers() {
        return maxPlayers;
    }

    /** It takes its players from the proxy, so like any backend behind one it runs offline. */
    @Override
    public boolean getOnlineMode() {
        return false;
    }

    @Override
    public List<World> getWorlds() {
        return List.of(world);
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    // ------------------------------------------------------------------ PluginManager

    @Override
    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned here, whereas Bukkit also finds the listener's
        // non-public declared methods; nor is the single parameter checked to be an event type.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                // Listener classes need not be public, as on a real host.
                method.setAccessible(true);
                handlers.add(new Handler(plugin, listener, method));
            }
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!disabled.add(plugin)) return;
        log.info("Disabling {}", plugin.getName());
        if (plugin instanceof JavaPlugin java) java.onDisable();
        tasks.removeIf(task -> task.plugin == plugin);
    }

    // ------------------------------------------------------------------ Messenger

    @Override
    public PluginMessageListenerRegistration registerIncomingPluginChannel(
            Plugin plugin, String channel, PluginMessageListener listener) {
        PluginMessageListenerRegistration registration = new PluginMessageListenerRegistration(plugin, channel, listener);
        // A second registration for the same channel replaces the first listener here, whereas
        // Bukkit keeps every listener registered for a channel.
        incoming.put(channel, registration);
        return registration;
    }

    @Override
    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        // The plugin is ignored: once any plugin registers a channel as outgoing, every plugin may
        // send on it, whereas Bukkit checks that the sending plugin registered it itself.
        outgoing.add(channel);
    }

    // ------------------------------------------------------------------ BukkitScheduler

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        Task scheduled = new Task(plugin, task, currentTick + Math.max(1, delay), Math.max(1, period));
        // Called from the main thread, as Bukkit requires of plugins that are not Folia-aware.
        tasks.add(scheduled);
        return scheduled;
    }

    private static final class Task implements BukkitTask {
        final Plugin plugin;
        final Runnable work;
        final long period;
        long nextTick;
        volatile boolean cancelled;

        Task(Plugin plugin, Runnable work, long nextTick, long period) {
            this.plugin = plugin;
            this.work = work;
            this.nextTick = nextTick;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    private record Handler(Plugin plugin, Listener listener, Method method) {
    }

    // ------------------------------------------------------------------ senders and the world

    /** Colour codes removed, as a console shows them. */
    private static String plain(String message) {
        return message.replaceAll("\u00a7[0-9a-fk-orA-FK-OR]", "");
    }

    private final class ConsoleSender implements CommandSender {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public void sendMessage(String message) {
            System.out.println(plain(message));
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }
    }

    private final class StandinPlayer implements Player {
        final String name;
        final Set<String> permissions;
        final DataOutputStream link;
        /** Players stand apart along one line, so each keeps chunks of its own loaded. */
        final int chunkX;

        StandinPlayer(String name, Set<String> permissions, DataOutputStream link, int place) {
            this.name = name;
            this.permissions = permissions;
            this.link = link;
            this.chunkX = place * (2 * VIEW_DISTANCE + 1);
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void sendMessage(String message) {
            System.out.println("[to " + name + "] " + plain(message));
        }

        @Override
        public boolean hasPermission(String permission) {
            // Only the permissions named at join count; unlike Bukkit, operator status and the
            // defaults a plugin declares for its permissions grant nothing here.
            return permissions.contains(permission);
        }

        @Override
        public int getPing() {
            // The stand-in's players sit on this machine.
            return 0;
        }

        @Override
        public void sendPluginMessage(Plugin source, String channel, byte[] message) {
            if (!outgoing.contains(channel)) {
                throw new IllegalArgumentException(source.getName() + " has not registered " + channel + " as outgoing");
            }
            // A player joined from the console has no client to carry it.
            if (link == null) return;
            try {
                LinkFrames.writeMessage(link, channel, message);
            } catch (IOException e) {
                log.warn("Could not send {} to {}: {}", channel, name, e.toString());
            }
        }
    }

    private record StandinChunk(int x, int z) implements Chunk {
    }

    private final class StandinWorld implements World {
        private final String name;

        StandinWorld(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        /** The spawn area, and the area around each player. */
        @Override
        public Chunk[] getLoadedChunks() {
            Set<StandinChunk> loaded = new LinkedHashSet<>();
            addArea(loaded, 0);
            for (StandinPlayer player : players) addArea(loaded, player.chunkX);
            return loaded.toArray(new Chunk[0]);
        }

        private void addArea(Set<StandinChunk> loaded, int centreX) {
            for (int x = -VIEW_DISTANCE; x <= VIEW_DISTANCE; x++) {
                for (int z = -VIEW_DISTANCE; z <= VIEW_DISTANCE; z++) loaded.add(new StandinChunk(centreX + x, z));
            }
        }

        @Override
        public List<Entity> getEntities() {
            // Only the players are returned, whereas a Bukkit world also lists every other entity
            // in it.
            return new ArrayList<>(players);
        }
    }
}
