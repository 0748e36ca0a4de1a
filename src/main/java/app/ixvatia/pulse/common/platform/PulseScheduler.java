package app.ixvatia.pulse.common.platform;

/**
 * Runs Pulse's work off the server's main thread.
 *
 * <p>Implementations must be safe to call from any thread and must never run
 * on a thread the server ticks on.
 */
public interface PulseScheduler {

    /**
     * Run {@code task} repeatedly, with {@code periodMs} between the <em>end</em>
     * of one run and the start of the next, never overlapping.
     */
    PulseTask repeatAsync(Runnable task, long delayMs, long periodMs);

    /** Run once, off the server's main thread. */
    void runAsync(Runnable task);

    /** Stop everything. */
    void shutdown();
}
