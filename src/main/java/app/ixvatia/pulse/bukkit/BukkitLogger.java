/*
 * Sends Pulse's log lines to the plugin's java.util.logging logger, which the server prefixes with
 * the plugin's name. Debug lines are written at INFO, and only while the debug supplier says so.
 */
package app.ixvatia.pulse.bukkit;

import app.ixvatia.pulse.common.platform.PulseLogger;

import java.util.function.BooleanSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/** The {@link PulseLogger} on Bukkit servers. */
final class BukkitLogger implements PulseLogger {
    private final Logger logger;
    private final BooleanSupplier debug;

    BukkitLogger(Logger logger, BooleanSupplier debug) {
        this.logger = logger;
        this.debug = debug;
    }

    @Override
    public void info(String message) {
        logger.info(message);
    }

    @Override
    public void warn(String message) {
        logger.warning(message);
    }

    @Override
    public void error(String message, Throwable throwable) {
        logger.log(Level.SEVERE, message, throwable);
    }

    @Override
    public void debug(String message) {
        // Servers hide FINE by default, so debug output is raised to INFO while it is switched on.
        if (debug.getAsBoolean()) logger.info("[debug] " + message);
    }
}
