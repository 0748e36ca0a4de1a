/*
 * Runs Pulse's lifecycle on a Bukkit-family server: onEnable loads the configuration and stored
 * state, builds the platform adapter and the core, starts both, and then registers the command,
 * the join listener and the link channel. Any failure during that sequence disables the plugin,
 * and onDisable tolerates fields that were never set. Join events are forwarded to the core by
 * player name.
 */
package app.ixvatia.pulse.bukkit;

import app.ixvatia.pulse.common.config.PulseConfig;
import app.ixvatia.pulse.common.config.StateStore;
import app.ixvatia.pulse.common.core.PulseCore;
import app.ixvatia.pulse.common.network.LinkMessage;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

/** The Bukkit / Paper / Spigot / Folia entry point. Wires the Pulse core to a running server. */
public final class PulseBukkitPlugin extends JavaPlugin implements Listener {

    /** bStats plugin id. */
    private static final int BSTATS_PLUGIN_ID = 0;

    /**
     * Set in onEnable and read by the debug-flag supplier and pulseConfig().
     */
    private PulseConfig config;
    private BukkitPlatform platform;
    private PulseCore core;

    @Override
    public void onEnable() {
        try {
            // Configuration first, then the separately stored state.
            config = PulseConfig.load(getDataFolder().toPath());
            StateStore state = StateStore.load(getDataFolder().toPath());

            // The supplier reads the config field at each call; the null check covers a call made
            // before the field is set.
            platform = new BukkitPlatform(this, new BukkitLogger(getLogger(), () -> config != null && config.debug()));
            core = new PulseCore(platform, config, state);

            // The platform starts before the core, so tick measurement and snapshot refresh are
            // already scheduled when the core begins.
            platform.start(config);
            core.start();

            PulseCommand commands = new PulseCommand(this, core, platform);
            // getCommand returns null when the command is not declared in the plugin description,
            // in which case no executor is set.
            if (getCommand("pulse") != null) {
                getCommand("pulse").setExecutor(commands);
                getCommand("pulse").setTabCompleter(commands);
            }
            // This class itself is the join listener.
            getServer().getPluginManager().registerEvents(this, this);
            registerNetworkChannel();
            startMetrics();
        } catch (Throwable t) {
            // Any startup failure disables Pulse alone.
            getLogger().severe("Pulse could not start, and has disabled itself. Your server is unaffected.");
            t.printStackTrace();
            // A failure here can leave core or platform unset, which is why onDisable checks both
            // for null.
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public void onDisable() {
        try {
            // The core is shut down before the platform whose scheduler it was built with.
            if (core != null) core.shutdown();
            if (platform != null) platform.stop();
        } catch (Throwable t) {
            getLogger().warning("Pulse did not shut down cleanly: " + t);
        }
    }

    /**
     * Registers the pulse:link channel, on which the proxy hands this server its network secret.
     */
    private void registerNetworkChannel() {
        try {
            // The listener captures core and config as they are now, so this must run after both
            // are built.
            LinkChannelListener listener = new LinkChannelListener(this, core, config);

            getServer().getMessenger().registerIncomingPluginChannel(this, LinkMessage.CHANNEL, listener);
            getServer().getMessenger().registerOutgoingPluginChannel(this, LinkMessage.CHANNEL);
        } catch (Throwable t) {
            // Caught on its own so the rest of Pulse keeps running without the channel.
            getLogger().warning("Could not register the pulse:link channel; automatic network discovery "
                    + "will not work: " + t);
        }
    }

    /** Metrics hook; currently does nothing. */
    private void startMetrics() {}

    /** Checks each join against the watchlist, quietly. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Core is null if startup failed before it was built; at MONITOR priority with cancelled
        // joins ignored, this only observes joins that went through, after other listeners.
        if (core == null) return;
        try {
            core.onPlayerJoin(event.getPlayer().getName());
        } catch (Throwable t) {
            getLogger().fine("watchlist check failed: " + t);
        }
    }

    /**
     * Null if onEnable failed before the configuration loaded.
     */
    PulseConfig pulseConfig() {
        return config;
    }
}
