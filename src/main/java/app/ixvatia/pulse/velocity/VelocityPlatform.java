/*
 * Adapts the Velocity proxy to the common Platform interface so the shared core can read players,
 * pings and backends without Velocity types. It owns an ExecutorScheduler created in the
 * constructor; start schedules a repeating background ping of every registered backend and stop
 * shuts that scheduler down. Ping results are kept in a concurrent map keyed by backend name,
 * written by ping callbacks and read by backends. Player listings are capped at 1000 entries and
 * backend listings at 200, and values the proxy cannot give are returned as null rather than
 * guessed.
 */
package app.ixvatia.pulse.velocity;

import app.ixvatia.pulse.common.config.PulseConfig;
import app.ixvatia.pulse.common.model.BackendInfo;
import app.ixvatia.pulse.common.model.OnlinePlayer;
import app.ixvatia.pulse.common.model.Sample;
import app.ixvatia.pulse.common.platform.ExecutorScheduler;
import app.ixvatia.pulse.common.platform.Platform;
import app.ixvatia.pulse.common.platform.PulseLogger;
import app.ixvatia.pulse.common.platform.PulseScheduler;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;

import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * The Velocity adapters behind the shared common module's Platform interface —
 * logging, scheduling, host naming, players and backends.
 *
 * The proxy has no tick loop, so no TPS or MSPT is reported. The proxy's MC
 * version is not exposed, so it is left null rather than guessed.
 */
final class VelocityPlatform implements Platform {

    private final ProxyServer proxy;
    private final PulseLogger logger;
    private final PulseScheduler scheduler;
    private final Path dataDirectory;
    private final NetworkLinker linker;
    /**
     * Maps a backend name to true or false from its last ping. A backend has no entry until its
     * first ping completes. It is concurrent because ping callbacks write it while backends reads
     * it.
     */
    private final Map<String, Boolean> reachability = new ConcurrentHashMap<>();

    VelocityPlatform(ProxyServer proxy, PulseLogger logger, Path dataDirectory, NetworkLinker linker) {
        this.proxy = proxy;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
        this.linker = linker;
        this.scheduler = new ExecutorScheduler(logger);
    }

    void start() {
        // Backend reachability probe (server.ping), refreshed off the hot path.
        scheduler.repeatAsync(this::refreshReachability, 5_000L, 60_000L);
    }

    void stop() {
        scheduler.shutdown();
    }

    @Override
    public String software() {
        return "Velocity";
    }

    @Override
    public String mcVersion() {
        // The proxy does not expose the connecting clients' version.
        return null;
    }

    @Override
    public Integer pluginCount() {
        // Returns null instead of a count when the plugin manager call throws, so the result reads
        // as unknown rather than zero.
        try {
            return proxy.getPluginManager().getPlugins().size();
        } catch (Throwable t) {
            return null;
        }
    }

    @Override
    public String defaultName() {
        // Name the server after its directory, two levels above the plugin data folder.
        try {
            // Example: a data directory of /srv/net/plugins/pulse has the parent /srv/net/plugins
            // and grandparent /srv/net, so the name is net. A path too short to have a named
            // grandparent falls through to the default.
            Path p = dataDirectory.toAbsolutePath();
            Path candidate = p.getParent() != null ? p.getParent().getParent() : null;
            if (candidate != null && candidate.getFileName() != null) {
                String name = candidate.getFileName().toString();
                if (!name.isBlank() && !name.equals(".")) return name;
            }
        } catch (Throwable ignored) {}
        return "Velocity Proxy";
    }

    @Override
    public boolean isProxy() {
        return true;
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
        return dataDirectory;
    }

    @Override
    public void fillSample(Sample sample, PulseConfig config) {
        // Player counts. No TPS / MSPT here — Velocity does not produce server ticks.
        if (config.metric(PulseConfig.METRIC_PLAYERS)) {
            sample.playersOnline = proxy.getPlayerCount();
            try {
                // If reading the configured max players throws, playersMax is set to null while
                // playersOnline keeps its value.
                sample.playersMax = proxy.getConfiguration().getShowMaxPlayers();
            } catch (Throwable t) {
                sample.playersMax = null;
            }
        }
        // Average player ping, ignoring implausible values.
        if (config.metric(PulseConfig.METRIC_PING)) {
            long total = 0;
            int n = 0;
            for (Player p : proxy.getAllPlayers()) {
                long ping = p.getPing();
                // Only pings in the range 0 to 599_999 are counted, so negative values and very
                // large ones drop out of the average.
                if (ping >= 0 && ping < 600_000) {
                    total += ping;
                    n++;
                }
            }
            // Example: pings of 40, 60 and 700000 skip the last, giving 100 / 2 = 50. Integer
            // division truncates the result. With no usable pings the value is null.
            sample.avgPlayerPingMs = (n == 0) ? null : (int) (total / n);
        }
    }

    @Override
    public List<String> playerNames() {
        List<String> names = new ArrayList<>();
        for (Player p : proxy.getAllPlayers()) {
            names.add(p.getUsername());
            // The check runs after adding, so the list stops at exactly 1000 names.
            if (names.size() >= 1000) break;
        }
        return names;
    }

    @Override
    public List<OnlinePlayer> roster(PulseConfig config) {
        Map<String, String> groups = config.playerGroups();
        List<OnlinePlayer> out = new ArrayList<>();
        for (Player p : proxy.getAllPlayers()) {
            String server = null;
            try {
                // The server is null when the player is not on a backend or the lookup throws.
                server = p.getCurrentServer().map(cs -> cs.getServerInfo().getName()).orElse(null);
            } catch (Throwable ignored) {}
            // firstGroup is only called when groups are configured; otherwise every player's group
            // is null.
            String group = groups.isEmpty() ? null
                    : OnlinePlayer.firstGroup(groups, p::hasPermission);
            out.add(new OnlinePlayer(p.getUsername(), server, group));
            if (out.size() >= 1000) break;
        }
        return out;
    }

    @Override
    public void onNetworkSecret(String secret) {
        linker.setSecret(secret);
    }

    @Override
    public List<BackendInfo> backends() {
        List<BackendInfo> out = new ArrayList<>();
        for (RegisteredServer rs : proxy.getAllServers()) {
            ServerInfo info = rs.getServerInfo();
            BackendInfo b = new BackendInfo(info.getName(), address(info));
            int connected = rs.getPlayersConnected().size();
            b.players = connected;
            // Players currently on it = it is definitely up. Otherwise use the last
            // server.ping reachability result; unknown stays null rather than a guess.
            b.reachable = (connected > 0) ? Boolean.TRUE : reachability.get(info.getName());
            out.add(b);
            // The break after adding caps the result at 200 backends.
            if (out.size() >= 200) break; // backend cap
        }
        return out;
    }

    private void refreshReachability() {
        for (RegisteredServer rs : proxy.getAllServers()) {
            String name = rs.getServerInfo().getName();
            try {
                // A failed or timed-out ping (after 5 seconds) stores false and a successful one
                // stores true. This happens in the callback, so this loop does not wait on any
                // backend.
                rs.ping().orTimeout(5, TimeUnit.SECONDS).whenComplete((ping, err) ->
                        reachability.put(name, err == null));
            } catch (Throwable t) {
                // A ping call that throws right away marks that backend unreachable and the loop
                // continues.
                reachability.put(name, Boolean.FALSE);
            }
        }
    }

    private static String address(ServerInfo info) {
        try {
            InetSocketAddress a = info.getAddress();
            return a.getHostString() + ":" + a.getPort();
        } catch (Throwable ignored) {
            return null;
        }
    }
}
