/*
 * Velocity plugin entry point that builds the shared monitoring core and drives it from proxy
 * events. The injected constructor only stores proxy services; all real setup happens on proxy
 * initialize, where config and state are loaded from the data directory and the logger, linker,
 * platform and core are built in that dependency order. The linker's channel and listener are then
 * registered, and the platform, core, command and metrics are started. A startup failure is logged
 * and leaves the later fields null, so the shutdown and join handlers check for null and do
 * nothing.
 */
package app.ixvatia.pulse.velocity;

import app.ixvatia.pulse.common.config.PulseConfig;
import app.ixvatia.pulse.common.config.StateStore;
import app.ixvatia.pulse.common.core.PulseCore;

import com.google.inject.Inject;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;

import java.nio.file.Path;

import org.bstats.velocity.Metrics;
import org.slf4j.Logger;

/**
 * The Velocity entry point.
 *
 * Wires the shared common module into the proxy and drives its lifecycle.
 */
@Plugin(
        id = "pulse",
        name = "Pulse",
        version = BuildConstants.VERSION,
        description = "Server monitoring you can read from your phone. Aggregate metrics only.",
        url = "https://monitor.example",
        authors = {"Example Author"})
public final class PulseVelocityPlugin {

    // startMetrics only creates Metrics when this is above zero, so any non-positive value skips
    // it.
    private static final int BSTATS_PLUGIN_ID = 0; // 0 = off

    private final ProxyServer proxy;
    private final Logger logger;
    private final Path dataDirectory;
    private final Metrics.Factory metricsFactory;

    // These are assigned only in onProxyInitialize and stay null if startup throws before reaching
    // them.
    private PulseConfig config;
    private VelocityPlatform platform;
    private NetworkLinker linker;
    private PulseCore core;

    @Inject
    public PulseVelocityPlugin(ProxyServer proxy, Logger logger,
                               @DataDirectory Path dataDirectory, Metrics.Factory metricsFactory) {
        this.proxy = proxy;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
        this.metricsFactory = metricsFactory;
    }

    @Subscribe
    public void onProxyInitialize(ProxyInitializeEvent event) {
        try {
            this.config = PulseConfig.load(dataDirectory);
            StateStore state = StateStore.load(dataDirectory);

            // The debug supplier reads the config field on every call instead of capturing one
            // value.
            VelocityLogger pulseLogger = new VelocityLogger(logger, () -> config != null && config.debug());
            this.linker = new NetworkLinker(pulseLogger, () -> config.endpoint());
            this.platform = new VelocityPlatform(proxy, pulseLogger, dataDirectory, linker);

            // The core is built last because it takes the platform, config and state created
            // above.
            this.core = new PulseCore(platform, config, state);

            // Cross-server linking.
            proxy.getChannelRegistrar().register(NetworkLinker.CHANNEL);
            // The linker is registered as a listener owned by this plugin, only after its channel
            // is registered.
            proxy.getEventManager().register(this, linker);
            // With an empty secret the linker is left without one here;
            // VelocityPlatform.onNetworkSecret can set it later.
            if (!config.networkSecret().isEmpty()) {
                linker.setSecret(config.networkSecret());
            }

            // The order matters: the command is registered after the core exists because the
            // command is handed the core.
            platform.start();
            core.start();
            registerCommand();
            startMetrics();
        } catch (Throwable t) {
            // Never take down the proxy over monitoring.
            logger.error("Pulse could not start and has disabled itself. Your proxy is unaffected.", t);
        }
    }

    @Subscribe
    public void onProxyShutdown(ProxyShutdownEvent event) {
        try {
            // The core shuts down before the platform stops its scheduler. Each call is
            // null-checked because startup may have stopped partway.
            if (core != null) core.shutdown();
            if (platform != null) platform.stop();
        } catch (Throwable t) {
            logger.warn("Pulse did not shut down cleanly", t);
        }
    }

    /**
     * Runs the watchlist check for a player who has just joined.
     */
    @Subscribe
    public void onPostLogin(PostLoginEvent event) {
        // The core is null when startup failed, so joins are ignored.
        if (core == null) return;
        try {
            core.onPlayerJoin(event.getPlayer().getUsername());
        } catch (Throwable t) {
            // A failed check is logged only at debug level so it does not block or flood the login
            // path.
            logger.debug("watchlist check failed", t);
        }
    }

    private void registerCommand() {
        CommandMeta meta = proxy.getCommandManager().metaBuilder("vpulse")
                .aliases("pulsev")
                .plugin(this)
                .build();
        proxy.getCommandManager().register(meta, new PulseVelocityCommand(core, linker, proxy));
    }

    private void startMetrics() {
        if (BSTATS_PLUGIN_ID > 0) {
            metricsFactory.make(this, BSTATS_PLUGIN_ID);
        }
    }
}
