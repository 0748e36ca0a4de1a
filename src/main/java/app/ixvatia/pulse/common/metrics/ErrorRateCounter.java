/*
 * Reports how many ERROR and FATAL log events occurred per minute. attach installs a Log4j2 filter
 * that increments the shared counter, and each drainRatePerMinute call reads and zeroes it and
 * divides by the time since the previous drain. Any failure in attach or detach only turns
 * counting off.
 */
package app.ixvatia.pulse.common.metrics;

import app.ixvatia.pulse.common.platform.PulseLogger;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts ERROR-and-worse log events via a Log4j2 filter registered directly on
 * the root LoggerConfig rather than as an appender. Counting only; it never
 * throttles, drops, or alters log events. Reported as a per-minute rate at
 * each drain.
 */
public final class ErrorRateCounter {

    private final AtomicLong count = new AtomicLong();
    private volatile Object hook;
    /**
     * Starts at construction, so the first drain covers the time since the object was created, not
     * since attach.
     */
    private long lastDrainAt = System.currentTimeMillis();

    /** Install the counting filter on the root logger. Best-effort and safe. */
    public void attach(PulseLogger log) {
        try {
            hook = Log4jErrorHook.install(count);
            if (hook == null) {
                log.debug("error counting unavailable: no Log4j2 root logger");
            }
        } catch (Throwable t) {
            hook = null;
            log.debug("error counting unavailable: " + t);
        }
    }

    public void detach() {
        Object h = hook;
        // Clears the field before removing the filter, so attached and drainRatePerMinute report
        // unavailable even if removal throws.
        hook = null;
        if (h == null) return;
        try {
            Log4jErrorHook.remove(h);
        } catch (Throwable ignored) {
        }
    }

    public boolean attached() {
        return hook != null;
    }

    /** Errors per minute since the previous drain (null when not attached). */
    public Double drainRatePerMinute() {
        if (hook == null) return null;
        long now = System.currentTimeMillis();
        // A floor of one second keeps very close drains from inflating the rate: 7 errors drained
        // 0.5 s apart give 7 × 60000 / 1000 = 420.0.
        long elapsed = Math.max(1000, now - lastDrainAt);
        lastDrainAt = now;
        long errors = count.getAndSet(0);
        // Rounded to two decimals and capped at 1e6.
        double rate = errors * 60000.0 / elapsed;
        // For example, 30 errors over 90 s give 20.0 per minute.
        return Math.min(1_000_000.0, Math.round(rate * 100.0) / 100.0);
    }
}
