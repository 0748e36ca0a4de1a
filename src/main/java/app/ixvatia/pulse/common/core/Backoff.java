/*
 * Tracks how long to wait before retrying after failures. Each call to fail or failFor counts an
 * attempt and stores an absolute retry time read from the injected clock, and ready and
 * remainingMillis compare that time with the clock again. A fresh or reset instance has a retry
 * time of zero, so ready is true until the first failure.
 */
package app.ixvatia.pulse.common.core;

import java.util.concurrent.ThreadLocalRandom;
import java.util.function.LongSupplier;

/**
 * Exponential backoff with jitter. After a failure the ceiling doubles each
 * attempt and the wait is a random value uniform in [base, current ceiling],
 * capped at 15 minutes. {@link #reset()} clears the state.
 */
public final class Backoff {
    private static final long BASE_MS = 5_000L;
    private static final long MAX_MS = 15 * 60_000L;

    private final LongSupplier clock;
    private int attempts;
    private volatile long retryAtMillis;

    public Backoff() {
        this(System::currentTimeMillis);
    }

    /** Package-private clock injection. */
    Backoff(LongSupplier clock) {
        this.clock = clock;
    }

    /**
     * Account one failure and schedule the next attempt. Returns the wait in
     * milliseconds applied before that attempt.
     */
    public long fail() {
        attempts = Math.min(attempts + 1, 30);
        // The shift is limited to 20 before the 15-minute cap applies, so the long cannot
        // overflow; the cap is reached from the ninth attempt (5000 << 8 = 1,280,000 ms, capped to
        // 900,000).
        long ceiling = Math.min(MAX_MS, BASE_MS << Math.min(attempts - 1, 20));
        // The upper bound is exclusive, hence the +1; on the first attempt the bounds are 5000 and
        // 5001, so the wait is exactly 5000 ms.
        long wait = ThreadLocalRandom.current().nextLong(BASE_MS, Math.max(BASE_MS + 1, ceiling + 1));
        retryAtMillis = clock.getAsLong() + wait;
        return wait;
    }

    /**
     * Account a failure with a caller-given retry delay in seconds. Overrides
     * the exponential jitter but stays within 1 second and the maximum.
     */
    public long failFor(long seconds) {
        attempts = Math.min(attempts + 1, 30);
        // For example, failFor(0) or a negative value gives 1000 ms, and failFor(3600) gives the
        // 900,000 ms cap.
        long wait = Math.max(1000L, Math.min(MAX_MS, seconds * 1000L));
        retryAtMillis = clock.getAsLong() + wait;
        return wait;
    }

    /** Clears all backoff state. */
    public void reset() {
        attempts = 0;
        retryAtMillis = 0L;
    }

    public boolean ready() {
        return clock.getAsLong() >= retryAtMillis;
    }

    public long remainingMillis() {
        return Math.max(0L, retryAtMillis - clock.getAsLong());
    }

    public int attempts() {
        return attempts;
    }
}
