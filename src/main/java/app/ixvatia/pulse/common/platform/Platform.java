/*
 * Describes what the shared core needs from the host server, so the core works the same on a game
 * server or a proxy. An implementation supplies identity facts, a logger, a scheduler and a data
 * folder, and fills in the sample fields only it can know. Roster, backends and the secret
 * callback have defaults, so a platform overrides them only if it has something to offer.
 */
package app.ixvatia.pulse.common.platform;

import app.ixvatia.pulse.common.config.PulseConfig;
import app.ixvatia.pulse.common.model.BackendInfo;
import app.ixvatia.pulse.common.model.OnlinePlayer;
import app.ixvatia.pulse.common.model.Sample;

import java.nio.file.Path;
import java.util.List;

/**
 * Everything {@link app.ixvatia.pulse.common.core.PulseCore} needs from the
 * server it runs on.
 */
public interface Platform {

    /** The name of the server software. */
    String software();

    /** The Minecraft version. */
    String mcVersion();

    /** How many plugins are loaded, or {@code null} where that is not known. */
    Integer pluginCount();

    /** The name to use when none is configured. */
    String defaultName();

    /** {@code true} for a proxy such as Velocity. */
    boolean isProxy();

    /**
     * The logger that all of Pulse on this platform writes through.
     */
    PulseLogger logger();

    /**
     * Where the core schedules its work so it stays off the server's main thread.
     */
    PulseScheduler scheduler();

    /** Where Pulse keeps its files. */
    Path dataFolder();

    /**
     * Fill in the platform-specific fields of a sample being built.
     *
     * @param sample  being built
     * @param config  the current configuration
     */
    void fillSample(Sample sample, PulseConfig config);

    /** Names of the players connected right now. */
    List<String> playerNames();

    /** Online players; {@code null} by default. */
    default List<OnlinePlayer> roster(PulseConfig config) {
        // Returns null, not an empty list, for any platform that does not override it.
        return null;
    }

    /** Backends behind this server; {@code null} by default. */
    default List<BackendInfo> backends() {
        return null;
    }

    /** Called with a network secret; does nothing by default. */
    default void onNetworkSecret(String secret) {}
}
