/*
 * Runs Pulse's periodic and one-off work on one dedicated daemon thread and wraps each task so a
 * failure is logged rather than stopping it. With a single thread, no two tasks ever run at once,
 * and a slow task delays every other one.
 */
package app.ixvatia.pulse.common.platform;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A {@link PulseScheduler} backed by a single daemon thread.
 *
 * <p>All tasks run one after another on that thread, never on the server's
 * own ticking thread.
 */
public final class ExecutorScheduler implements PulseScheduler {

    private final ScheduledExecutorService executor;
    private final PulseLogger log;

    public ExecutorScheduler(PulseLogger log) {
        this.log = log;
        // As a daemon, this thread never keeps the JVM running at exit; the lower priority gives
        // way to the server's own threads.
        this.executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "Pulse");
            thread.setDaemon(true);
            thread.setPriority(Thread.NORM_PRIORITY - 1);
            return thread;
        });
    }

    @Override
    public PulseTask repeatAsync(Runnable task, long delayMs, long periodMs) {
        // A run that throws is caught by guard, so the next run is still scheduled.
        ScheduledFuture<?> future = executor.scheduleWithFixedDelay(
                () -> guard(task), delayMs, periodMs, TimeUnit.MILLISECONDS);
        // cancel(false) lets a run already in progress finish instead of interrupting it.
        return () -> future.cancel(false);
    }

    @Override
    public void runAsync(Runnable task) {
        executor.execute(() -> guard(task));
    }

    /**
     * A scheduled task that throws is cancelled by the executor, silently and
     * permanently, so nothing propagates out of here.
     */
    private void guard(Runnable task) {
        try {
            task.run();
        } catch (Throwable t) {
            log.error("Pulse task failed", t);
        }
    }

    @Override
    public void shutdown() {
        // shutdownNow drops queued tasks and interrupts the running one; afterwards the executor
        // rejects new work, so later calls to repeatAsync or runAsync throw
        // RejectedExecutionException.
        executor.shutdownNow();
    }
}
