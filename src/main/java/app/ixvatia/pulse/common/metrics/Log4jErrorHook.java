/*
 * Adds a counting filter to the root LoggerConfig of the current Log4j2 context, and removes it
 * again. install returns the filter as an opaque object, and remove accepts that same object back.
 * The filter never rejects or changes events and only counts those at ERROR or above.
 */
package app.ixvatia.pulse.common.metrics;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.filter.AbstractFilter;

/**
 * Log4j2 glue for {@link ErrorRateCounter}, kept in its own class. Failures
 * here are caught by the caller, which then runs without error counting.
 */
final class Log4jErrorHook {
    private Log4jErrorHook() {
    }

    static Object install(AtomicLong counter) {
        // Throws ClassCastException when the logging backend is not Log4j2 core, which the caller
        // catches.
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        if (context == null) return null;
        LoggerConfig root = context.getConfiguration().getRootLogger();
        if (root == null) return null;
        CountingFilter filter = new CountingFilter(counter);
        root.addFilter(filter);
        // Makes the existing loggers pick up the changed configuration, so the filter begins to
        // see events.
        context.updateLoggers();
        return filter;
    }

    static void remove(Object hookObj) {
        // Any object that is not a CountingFilter from install is ignored.
        if (!(hookObj instanceof CountingFilter filter)) return;
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        if (context == null) return;
        LoggerConfig root = context.getConfiguration().getRootLogger();
        if (root == null) return;
        root.removeFilter(filter);
        context.updateLoggers();
    }

    private static final class CountingFilter extends AbstractFilter {
        private final AtomicLong counter;

        CountingFilter(AtomicLong counter) {
            // NEUTRAL for both the match and mismatch results keeps the filter from influencing
            // which events are logged.
            super(Filter.Result.NEUTRAL, Filter.Result.NEUTRAL);
            this.counter = counter;
        }

        @Override
        public Filter.Result filter(LogEvent event) {
            if (event != null) {
                Level level = event.getLevel();
                // Levels more specific than or equal to ERROR are ERROR and FATAL.
                if (level != null && level.isMoreSpecificThan(Level.ERROR)) {
                    counter.incrementAndGet();
                }
            }
            return Filter.Result.NEUTRAL;
        }
    }
}
