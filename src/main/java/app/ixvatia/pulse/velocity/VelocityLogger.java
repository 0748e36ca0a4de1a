/*
 * Sends Pulse's log lines to the slf4j logger Velocity injects into the plugin. Debug lines are
 * written at INFO, and only while the debug supplier says so.
 */
package app.ixvatia.pulse.velocity;

import app.ixvatia.pulse.common.platform.PulseLogger;

import java.util.function.BooleanSupplier;

import org.slf4j.Logger;

/** The {@link PulseLogger} on Velocity. */
final class VelocityLogger implements PulseLogger {
    private final Logger logger;
    private final BooleanSupplier debug;

    VelocityLogger(Logger logger, BooleanSupplier debug) {
        this.logger = logger;
        this.debug = debug;
    }

    @Override
    public void info(String message) {
        logger.info(message);
    }

    @Override
    public void warn(String message) {
        logger.warn(message);
    }

    @Override
    public void error(String message, Throwable throwable) {
        logger.error(message, throwable);
    }

    @Override
    public void debug(String message) {
        // The proxy hides DEBUG by default, so debug output is raised to INFO while it is on.
        if (debug.getAsBoolean()) logger.info("[debug] " + message);
    }
}
