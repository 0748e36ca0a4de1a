/*
 * A Platform for tests: fixed answers that a test may change, a scheduler that runs the core's
 * tick only when the test says so and other work at once, and the log kept as lines.
 */
package app.ixvatia.pulse.testing;

import app.ixvatia.pulse.common.config.PulseConfig;
import app.ixvatia.pulse.common.model.OnlinePlayer;
import app.ixvatia.pulse.common.model.Sample;
import app.ixvatia.pulse.common.platform.Platform;
import app.ixvatia.pulse.common.platform.PulseLogger;
import app.ixvatia.pulse.common.platform.PulseScheduler;
import app.ixvatia.pulse.common.platform.PulseTask;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A platform driven by the test. */
public final class TestPlatform implements Platform {
    /**
     * Each PulseLogger from logger() appends here as "LEVEL message", so tests assert on plain
     * lines. The synchronizedList wrapper serializes adds made from several threads.
     */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    public final Scheduler scheduler = new Scheduler();
    public final Path folder;
    /**
     * This one flag drives both software() and isProxy(), so a test switches between "Velocity"
     * and "Paper" by setting it.
     */
    public boolean proxy;
    /**
     * Feeds fillSample, playerNames and roster, so with the default two names playersOnline is 2
     * and the roster has two entries.
     */
    public List<String> players = List.of("Alice", "Bob");
    /**
     * Boxed so that a test may set it to null.
     */
    public Integer pluginCount = 3;
    /**
     * Records every onNetworkSecret argument in call order, keeping duplicates.
     */
    public final List<String> secretsHandedOn = new ArrayList<>();

    public TestPlatform(Path folder) {
        this.folder = folder;
    }

    /** Runs the tick the core scheduled. */
    public void tick() {
        scheduler.tick();
    }

    /** The real platform, with its scheduler swapped for one the test drives. */
    public static Platform driving(Platform real, Scheduler scheduler) {
        // Every Platform call is forwarded to real except scheduler(). The platform's own
        // behaviour stays, but repeating work runs only when the test calls tick on the given
        // scheduler.
        return (Platform) Proxy.newProxyInstance(Platform.class.getClassLoader(), new Class<?>[]{Platform.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("scheduler")) return scheduler;
                    try {
                        return method.invoke(real, args);
                    } catch (InvocationTargetException e) {
                        // Method.invoke wraps what real throws; rethrowing the cause gives the
                        // caller the same exception real threw.
                        throw e.getCause();
                    }
                });
    }

    /** Holds the repeating task for {@link #tick()}; runs one-off work straight away. */
    public static final class Scheduler implements PulseScheduler {
        /**
         * Only the latest task is held. A second repeatAsync replaces the first and clears
         * cancelled.
         */
        private Runnable repeating;
        private boolean cancelled;

        @Override
        public PulseTask repeatAsync(Runnable task, long delayMs, long periodMs) {
            repeating = task;
            cancelled = false;
            // Cancelling only sets the flag; tick then skips the task.
            return () -> cancelled = true;
        }

        @Override
        public void runAsync(Runnable task) {
            // One-off work finishes before runAsync returns, so a test sees its effects without
            // waiting.
            task.run();
        }

        @Override
        public void shutdown() {
        }

        public void tick() {
            // repeatAsync must have run first, since repeating starts as null.
            if (!cancelled) repeating.run();
        }

        public boolean cancelled() {
            return cancelled;
        }
    }

    @Override
    public String software() {
        return proxy ? "Velocity" : "Paper";
    }

    @Override
    public String mcVersion() {
        return "1.21.4";
    }

    @Override
    public Integer pluginCount() {
        return pluginCount;
    }

    @Override
    public String defaultName() {
        return "Test Server";
    }

    @Override
    public boolean isProxy() {
        return proxy;
    }

    @Override
    public PulseLogger logger() {
        // A new logger is made on each call, but all of them write to the same log list.
        return new PulseLogger() {
            @Override
            public void info(String message) {
                log.add("INFO " + message);
            }

            @Override
            public void warn(String message) {
                log.add("WARN " + message);
            }

            @Override
            public void error(String message, Throwable throwable) {
                // The throwable is joined by its toString, so the line holds its class and message
                // but no stack trace.
                log.add("ERROR " + message + " " + throwable);
            }

            @Override
            public void debug(String message) {
                log.add("DEBUG " + message);
            }
        };
    }

    @Override
    public PulseScheduler scheduler() {
        return scheduler;
    }

    @Override
    public Path dataFolder() {
        return folder;
    }

    @Override
    public void fillSample(Sample sample, PulseConfig config) {
        // Only these three fields are set, and config is ignored: for example, two players give 2
        // of 20 online at 20.0 TPS.
        sample.playersOnline = players.size();
        sample.playersMax = 20;
        sample.tps1m = 20.0;
    }

    @Override
    public List<String> playerNames() {
        return players;
    }

    @Override
    public List<OnlinePlayer> roster(PulseConfig config) {
        // Each name is placed on "lobby" with null as the third argument.
        return players.stream().map(p -> new OnlinePlayer(p, "lobby", null)).toList();
    }

    @Override
    public void onNetworkSecret(String secret) {
        secretsHandedOn.add(secret);
    }
}
