/*
 * Lets shared code log without depending on any one platform's logging library.
 */
package app.ixvatia.pulse.common.platform;

/** The logger Pulse writes through. */
public interface PulseLogger {

    void info(String message);

    void warn(String message);

    void error(String message, Throwable throwable);

    void debug(String message);
}
