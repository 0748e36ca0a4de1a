/*
 * Adapts a Bukkit-family server to the Platform interface: it identifies the server software once,
 * at construction, and answers the sample and roster queries of the shared Pulse code. Player
 * names, roster, average ping and per-world counts are gathered on a timer into a Snapshot that is
 * built whole and then published through one volatile write, so readers on other threads see
 * either the old snapshot or the new one. Live player counts and tick figures are read at sample
 * time instead. start must be called for snapshots to appear; until the first refresh, queries see
 * the empty initial snapshot.
 */
package app.ixvatia.pulse.bukkit;

import app.ixvatia.pulse.common.config.PulseConfig;
import app.ixvatia.pulse.common.model.OnlinePlayer;
import app.ixvatia.pulse.common.model.Sample;
import app.ixvatia.pulse.common.model.WorldSample;
import app.ixvatia.pulse.common.platform.ExecutorScheduler;
import app.ixvatia.pulse.common.platform.Platform;
import app.ixvatia.pulse.common.platform.PulseLogger;
import app.ixvatia.pulse.common.platform.PulseScheduler;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

final class BukkitPlatform implements Platform {

    private final Plugin plugin;
    private final PulseLogger logger;
    private final PulseScheduler scheduler;
    private final TickMetrics ticks;
    /**
     * Set once from a class probe; it chooses both the refresh path in start and the software
     * label.
     */
    private final boolean folia;
    private final String software;

    /** Everything the metric cycle needs from the server, gathered periodically. */
    private static final class Snapshot {
        /**
         * Empty immutable defaults, so a snapshot whose refresh failed early still yields empty
         * lists rather than null.
         */
        List<String> playerNames = List.of();
        List<OnlinePlayer> roster = List.of();
        /**
         * Null when no player reported a usable ping.
         */
        Integer avgPingMs;
        List<WorldSample> worlds = List.of();
        /** When this snapshot was taken. */
        long takenAt;
    }

    /** Swapped atomically, so the async metric thread never reads a half-built snapshot. */
    private volatile Snapshot snapshot = new Snapshot();

    BukkitPlatform(Plugin plugin, PulseLogger logger) {
        this.plugin = plugin;
        this.logger = logger;
        // Drives the Folia refresh timer and is exposed through scheduler(); stop shuts it down.
        this.scheduler = new ExecutorScheduler(logger);
        this.folia = detectFolia();
        this.software = detectSoftware(folia);
        this.ticks = new TickMetrics(folia);
    }

    void start(PulseConfig config) {
        ticks.start(plugin);
        // Folia has no single main thread, so the refresh runs on the executor scheduler;
        // elsewhere it runs as a main-thread task, first after 40 ticks and then every 400, which
        // is every 20 seconds at 20 TPS.
        if (folia) {
            scheduler.repeatAsync(() -> refreshSnapshotAsync(config), 1000L, 20000L);
        } else {
            Bukkit.getScheduler().runTaskTimer(plugin,
                    () -> refreshSnapshotSync(config), 40L, 400L);
        }
    }

    void stop() {
        scheduler.shutdown();
    }

    @Override
    public String software() {
        return software;
    }

    @Override
    public String mcVersion() {
        // Keeps the part before the first dash, so "1.20.4-R0.1-SNAPSHOT" becomes "1.20.4"; a
        // string with no dash, or one that starts with a dash, is returned whole.
        String v = Bukkit.getBukkitVersion();
        int dash = v.indexOf('-');
        return dash > 0 ? v.substring(0, dash) : v;
    }

    @Override
    public Integer pluginCount() {
        try {
            // Any failure yields null instead of a count.
            return Bukkit.getPluginManager().getPlugins().length;
        } catch (Throwable t) {
            return null;
        }
    }

    @Override
    public String defaultName() {
        // Named after the folder holding the worlds, when it has a usable name.
        try {
            File container = Bukkit.getWorldContainer();
            // A container of "." resolves to an absolute path ending in ".", whose name is ".", so
            // it falls back to the default label.
            String name = container.getAbsoluteFile().getName();
            if (name == null || name.isBlank() || name.equals(".")) return "Minecraft Server";
            return name;
        } catch (Throwable t) {
            return "Minecraft Server";
        }
    }

    @Override
    public boolean isProxy() {
        return false;
    }

    @Override
    public PulseLogger logger() {
        return logger;
    }

    @Override
    public PulseScheduler scheduler() {
        return scheduler;
    }

    @Override
    public Path dataFolder() {
        return plugin.getDataFolder().toPath();
    }

    @Override
    public void fillSample(Sample out, PulseConfig config) {
        // The volatile field is read once, so every snapshot-based figure in this sample comes
        // from the same snapshot even if a refresh publishes a new one meanwhile.
        Snapshot snap = snapshot;

        if (config.metric(PulseConfig.METRIC_PLAYERS)) {
            try {
                // Counts are read live rather than from the snapshot; a failure leaves both fields
                // as they already were in out.
                out.playersOnline = Bukkit.getOnlinePlayers().size();
                out.playersMax = Bukkit.getMaxPlayers();
            } catch (Throwable t) {
                logger.debug("could not read player counts: " + t);
            }
        }

        if (config.metric(PulseConfig.METRIC_TPS)) {
            // Indexes 0, 1 and 2 hold the 1, 5 and 15 minute figures.
            Double[] tps = ticks.tps();
            out.tps1m = tps[0];
            out.tps5m = tps[1];
            out.tps15m = tps[2];
        }

        if (config.metric(PulseConfig.METRIC_MSPT)) {
            out.msptAvg = ticks.msptAvg();
            out.msptP95 = ticks.msptP95();
        }

        if (config.metric(PulseConfig.METRIC_PING)) {
            out.avgPlayerPingMs = snap.avgPingMs;
        }

        if (config.metric(PulseConfig.METRIC_WORLDS)) {
            // Only report worlds from a snapshot taken within the last two minutes.
            boolean fresh = System.currentTimeMillis() - snap.takenAt < 120_000L;
            // A new ArrayList gives out its own modifiable list, whereas the snapshot's list comes
            // from List.copyOf and cannot be modified.
            if (fresh) out.worlds = new ArrayList<>(snap.worlds);
        }
    }

    @Override
    public List<String> playerNames() {
        // The immutable list of the latest published snapshot, empty before the first refresh.
        return snapshot.playerNames;
    }

    @Override
    public List<OnlinePlayer> roster(PulseConfig config) {
        // The config argument is not consulted; groups were resolved at refresh time with the
        // config passed to start.
        return snapshot.roster;
    }

    // ---- snapshot refresh ----

    private void refreshSnapshotSync(PulseConfig config) {
        // Runs on the main thread; the snapshot is filled privately and published only at the end.
        Snapshot snap = new Snapshot();
        // Stamped before gathering, so even a refresh that throws publishes a snapshot dated now.
        snap.takenAt = System.currentTimeMillis();
        try {
            List<String> names = new ArrayList<>();
            List<OnlinePlayer> roster = new ArrayList<>();
            Map<String, String> groups = config.playerGroups();
            long pingSum = 0;
            int pingCount = 0;

            for (Player p : Bukkit.getOnlinePlayers()) {
                names.add(p.getName());
                // A permission node per group, asked of this server's own permission plugin.
                String group = groups.isEmpty()
                        ? null : OnlinePlayer.firstGroup(groups, p::hasPermission);
                roster.add(new OnlinePlayer(p.getName(), null, group));
                try {
                    int ping = p.getPing();
                    // Only pings from 0 up to just under 600000 count; anything else is left out
                    // of both the sum and the count.
                    if (ping >= 0 && ping < 600_000) {
                        pingSum += ping;
                        pingCount++;
                    }
                } catch (Throwable ignored) {
                    // not available on this server version
                }
            }
            snap.playerNames = List.copyOf(names);
            snap.roster = List.copyOf(roster);
            // Integer division truncates: pings of 50 and 51 sum to 101 and average 50.
            snap.avgPingMs = pingCount == 0 ? null : (int) (pingSum / pingCount);

            // Worlds are gathered only when the metric is on; otherwise the snapshot keeps its
            // empty list.
            if (config.metric(PulseConfig.METRIC_WORLDS)) {
                List<WorldSample> worlds = new ArrayList<>();
                for (World w : Bukkit.getWorlds()) {
                    WorldSample ws = new WorldSample(w.getName());
                    ws.chunks = w.getLoadedChunks().length;
                    ws.entities = w.getEntities().size();
                    worlds.add(ws);
                    // The check follows the add, so at most 50 worlds are kept, in the order the
                    // server lists them.
                    if (worlds.size() >= 50) break;
                }
                snap.worlds = List.copyOf(worlds);
            }
        } catch (Throwable t) {
            // Whatever was assigned to snap before the failure stays and is still published below.
            logger.debug("snapshot failed: " + t);
        }
        snapshot = snap;
    }

    /**
     * Folia has no single main thread to gather from, so this collects only the roster and its
     * ping; worlds stay empty.
     */
    private void refreshSnapshotAsync(PulseConfig config) {
        Snapshot snap = new Snapshot();
        snap.takenAt = System.currentTimeMillis();
        try {
            List<String> names = new ArrayList<>();
            List<OnlinePlayer> roster = new ArrayList<>();
            Map<String, String> groups = config.playerGroups();
            long pingSum = 0;
            int pingCount = 0;
            for (Player p : Bukkit.getOnlinePlayers()) {
                names.add(p.getName());
                String group = groups.isEmpty()
                        ? null : OnlinePlayer.firstGroup(groups, p::hasPermission);
                roster.add(new OnlinePlayer(p.getName(), null, group));
                try {
                    int ping = p.getPing();
                    // Same accepted range as the main-thread refresh.
                    if (ping >= 0 && ping < 600_000) { pingSum += ping; pingCount++; }
                } catch (Throwable ignored) {
                    // not available on this server version
                }
            }
            snap.playerNames = List.copyOf(names);
            snap.roster = List.copyOf(roster);
            snap.avgPingMs = pingCount == 0 ? null : (int) (pingSum / pingCount);
        } catch (Throwable t) {
            logger.debug("snapshot failed: " + t);
        }
        snapshot = snap;
    }

    /**
     * Exposes the shared tick reader, the same instance fillSample uses.
     */
    TickMetrics tickMetrics() {
        return ticks;
    }

    boolean folia() {
        return folia;
    }

    private static boolean detectFolia() {
        // The presence of this class alone marks the server as Folia.
        return hasClass("io.papermc.paper.threadedregions.RegionizedServer");
    }

    private static String detectSoftware(boolean folia) {
        // Checks run in a fixed order, so a server matching several marker classes gets the first
        // label; one with none of them is reported as Spigot.
        if (folia) return "Folia";
        if (hasClass("org.purpurmc.purpur.PurpurConfig")) return "Purpur";
        // Paper and its forks (Purpur aside) share the configuration it introduced.
        if (hasClass("io.papermc.paper.configuration.Configuration")
                || hasClass("com.destroystokyo.paper.PaperConfig")) return "Paper";
        return "Spigot";
    }

    private static boolean hasClass(String name) {
        try {
            // Class.forName also initialises the class; any Throwable, including linkage errors,
            // counts as absent.
            Class.forName(name);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
