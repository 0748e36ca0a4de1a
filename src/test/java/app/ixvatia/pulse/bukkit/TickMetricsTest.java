/*
 * TickMetrics' sources: ticks it counts itself where the server offers nothing, and the server's
 * internal fields, with clamping, rounding and the 95th percentile.
 */
package app.ixvatia.pulse.bukkit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import app.ixvatia.pulse.testing.Fakes;

import java.util.ArrayList;
import java.util.List;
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
    void countsTicksItselfOverEachWindowWhenTheServerOffersNothing() {
        List<Runnable> tasks = new ArrayList<>();
        Bukkit.setServer(Fakes.of(Server.class, "getScheduler", Fakes.of(BukkitScheduler.class,
                "runTaskTimer", (Function<Object[], Object>) a -> {
                    tasks.add((Runnable) a[1]);
                    return null;
                })));
        TickMetrics ticks = new TickMetrics(false);
        ticks.start(Fakes.of(Plugin.class));
        Runnable tick = tasks.get(0);
        Runnable second = tasks.get(1);
        for (int s = 0; s < 3; s++) {
            for (int t = 0; t < 20; t++) tick.run();
            second.run();
        }
        for (int t = 0; t < 10; t++) tick.run();
        second.run();

        assertArrayEquals(new Double[]{17.5, 17.5, 17.5}, ticks.tps());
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
