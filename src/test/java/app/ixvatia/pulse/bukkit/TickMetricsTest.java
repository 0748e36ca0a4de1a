/*
 * TickMetrics' sources: ticks it counts itself over real seconds where the server offers nothing,
 * and the server's internal fields, with clamping, rounding and the 95th percentile.
 */
package app.ixvatia.pulse.bukkit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import app.ixvatia.pulse.testing.Fakes;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.junit.jupiter.api.Test;

class TickMetricsTest {

    /** A server whose getServer() leads to its internals, as CraftBukkit's does. */
    public interface CraftServer extends Server {
        Object getServer();
    }

    static final class Internals {
        private final double[] recentTps = {120.0, Double.NaN, 19.996};
        private final long[] tickTimes = new long[21];

        Internals() {
            // 1 ms to 20 ms, and one empty slot.
            for (int i = 1; i <= 20; i++) tickTimes[i] = i * 1_000_000L;
        }
    }

    @Test
    void countsTicksItselfOverEachRealSecondWhenTheServerOffersNothing() {
        List<Object[]> tasks = new ArrayList<>();
        Bukkit.setServer(Fakes.of(Server.class, "getScheduler", Fakes.of(BukkitScheduler.class,
                "runTaskTimer", (Function<Object[], Object>) a -> {
                    tasks.add(a);
                    return null;
                })));
        AtomicLong now = new AtomicLong();
        TickMetrics ticks = new TickMetrics(false);
        ticks.nanoTime = now::get;
        ticks.start(Fakes.of(Plugin.class));
        // Three lagging seconds of 10 ticks, then one of 20; each task runs on the ticks its
        // delay and period give it, as the scheduler runs it.
        for (long tick = 1; tick <= 50; tick++) {
            now.addAndGet(tick <= 30 ? 100_000_000L : 50_000_000L);
            for (Object[] task : tasks) {
                long delay = (Long) task[2];
                if (tick >= delay && (tick - delay) % (Long) task[3] == 0) ((Runnable) task[1]).run();
            }
        }

        assertArrayEquals(new Double[]{12.5, 12.5, 12.5}, ticks.tps());
        assertNull(ticks.msptAvg());
        assertEquals("tick counting (no MSPT on this server)", ticks.source());
    }

    @Test
    void readsTheServerInternalsClampedAndRounded() {
        Bukkit.setServer(Fakes.of(CraftServer.class, "getServer", new Internals()));
        TickMetrics ticks = new TickMetrics(false);
        ticks.start(Fakes.of(Plugin.class));
        assertEquals("server internals", ticks.source());
        assertArrayEquals(new Double[]{100.0, null, 20.0}, ticks.tps());
        assertEquals(10.5, ticks.msptAvg());
        // round(20 × 0.95) − 1 = 18, the 19th of the sorted times.
        assertEquals(19.0, ticks.msptP95());
    }
}
