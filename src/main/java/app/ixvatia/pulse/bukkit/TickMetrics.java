/*
 * Keeps one chosen source of TPS and MSPT readings. The constructor probes once, in order, for the
 * Folia reader, then Paper's Bukkit methods found by reflection, then fields on the server's
 * internal object, and start() turns on tick counting only when none of those exists. Each read
 * walks the same order and drops a reflective source for good when a call throws, so later reads
 * fall to the next one. Results pass through shared clamping and two-decimal rounding, and null
 * stands for a value this server cannot give.
 */
package app.ixvatia.pulse.bukkit;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.function.LongSupplier;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Reads TPS/MSPT from the best source this server offers: Folia regions, the Paper API,
 * server internals, or counting ticks itself.
 */
final class TickMetrics {
    private final boolean folia;
    private final FoliaTicks foliaTicks;
    private Method paperGetTps;
    private Method paperAverageTickTime;
    private Method paperTickTimes;
    private double[] nmsRecentTps;
    private long[] nmsTickTimes;
    private Object nmsServer;
    private Field nmsRecentTpsField;
    private Field nmsTickTimesField;
    /**
     * Ring of per-slot tick counts with 900 slots, enough for the 15-minute window; ringIndex is
     * the next slot to write and ringFilled counts written slots, up to 900.
     */
    private final int[] perSecond = new int[15 * 60];
    private volatile int ringIndex;
    private volatile int ringFilled;
    /**
     * Incremented by one scheduler task and read and reset by the other; both are runTaskTimer
     * tasks on the server's main thread.
     */
    private int currentSecondTicks;
    /** When the slot being counted began; it closes once a real second has passed. */
    private long slotStartedAt;
    /** The clock, so tests can move time instead of sleeping. */
    LongSupplier nanoTime = System::nanoTime;
    private volatile boolean selfMeasuring;

    TickMetrics(boolean folia) {
        this.folia = folia;
        this.foliaTicks = folia ? new FoliaTicks() : null;
        if (folia) return; // Folia numbers come from FoliaTicks only
        probePaper();
        // The internals are probed only when Paper's getTPS is missing, so on Paper both internal
        // fields stay null and tick samples come only from getTickTimes.
        if (paperGetTps == null) probeCraftBukkit();
    }

    private void probePaper() {
        // Paper's tick methods are resolved reflectively; a missing method just disables that source.
        try {
            paperGetTps = Bukkit.class.getMethod("getTPS");
        } catch (Throwable ignored) {
            paperGetTps = null;
        }
        try {
            paperAverageTickTime = Bukkit.class.getMethod("getAverageTickTime");
        } catch (Throwable ignored) {
            paperAverageTickTime = null;
        }
        try {
            paperTickTimes = Bukkit.class.getMethod("getTickTimes");
        } catch (Throwable ignored) {
            paperTickTimes = null;
        }
    }

    private void probeCraftBukkit() {
        try {
            Object craftServer = Bukkit.getServer();
            // The Bukkit server object is asked for its own getServer() to reach the internal
            // server, whose class chain is then scanned from the subclass upward.
            Method getServer = craftServer.getClass().getMethod("getServer");
            nmsServer = getServer.invoke(craftServer);
            if (nmsServer == null) return;
            for (Class<?> c = nmsServer.getClass(); c != null; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    // recentTps must match type and name exactly, while the tick times field only
                    // needs the name prefix; the first match wins, which is the one declared
                    // lowest in the hierarchy.
                    if (nmsRecentTpsField == null && f.getType() == double[].class && f.getName().equals("recentTps")) {
                        f.setAccessible(true);
                        nmsRecentTpsField = f;
                    }
                    if (nmsTickTimesField == null && f.getType() == long[].class && f.getName().startsWith("tickTimes")) {
                        f.setAccessible(true);
                        nmsTickTimesField = f;
                    }
                }
            }
        } catch (Throwable ignored) {
            // internals not reachable: the self-measured estimate comes instead.
            nmsServer = null;
            nmsRecentTpsField = null;
            nmsTickTimesField = null;
        }
    }

    void start(Plugin plugin) {
        if (paperGetTps != null || nmsRecentTpsField != null || folia) return; // a server-provided
        // source exists, or Folia: no tick counting needed.
        selfMeasuring = true;
        // One task adds one per scheduler tick; the other, on the first tick after each real
        // second, stores the count in the current slot, zeroes it and advances the index,
        // wrapping from 899 to 0. A lagging server runs 20 ticks in more than a second, so
        // closing a slot every 20 ticks would always read 20.
        slotStartedAt = nanoTime.getAsLong();
        Bukkit.getScheduler().runTaskTimer(plugin, () -> currentSecondTicks++, 1L, 1L);
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (nanoTime.getAsLong() - slotStartedAt < 1_000_000_000L) return;
            // One second on, not to now: after a stall the slots catch up one a tick, so each
            // window still divides the ticks by the seconds that really passed.
            slotStartedAt += 1_000_000_000L;
            perSecond[ringIndex] = currentSecondTicks;
            currentSecondTicks = 0;
            ringIndex = (ringIndex + 1) % perSecond.length;
            if (ringFilled < perSecond.length) ringFilled++;
        }, 1L, 1L);
    }

    boolean selfMeasuring() {
        return selfMeasuring;
    }

    /** {tps1, tps5, tps15}; a null element means "not available from this server". */
    Double[] tps() {
        // Folia is checked first and never falls through to the other sources; a null report gives
        // three nulls.
        if (foliaTicks != null) {
            FoliaTicks.Report report = foliaTicks.read();
            if (report == null) return new Double[]{null, null, null};
            return new Double[]{clampTps(report.tps[0]), clampTps(report.tps[1]), clampTps(report.tps[2])};
        }
        if (paperGetTps != null) {
            try {
                Object tps = paperGetTps.invoke(null);
                // When getTPS returns anything but an array of at least three doubles, reading
                // moves to the next source without dropping Paper.
                if (tps instanceof double[] d && d.length >= 3) {
                    return new Double[]{clampTps(d[0]), clampTps(d[1]), clampTps(d[2])};
                }
            } catch (Throwable ignored) {
                paperGetTps = null; // demote, do not retry
            }
        }
        if (nmsRecentTpsField != null) {
            try {
                Object tps = nmsRecentTpsField.get(nmsServer);
                if (tps instanceof double[] d && d.length >= 3) {
                    nmsRecentTps = d;
                    return new Double[]{clampTps(d[0]), clampTps(d[1]), clampTps(d[2])};
                }
            } catch (Throwable ignored) {
                nmsRecentTpsField = null;
            }
        }
        if (selfMeasuring && ringFilled > 0) {
            // Windows of 60, 300 and 900 slots give the 1, 5 and 15 minute values, each shortened
            // to the slots filled so far.
            return new Double[]{measured(60), measured(300), measured(900)};
        }
        return new Double[]{null, null, null};
    }

    /** Mean tick time over the server's own sample window: Paper's getAverageTickTime wins. */
    Double msptAvg() {
        if (foliaTicks != null) {
            FoliaTicks.Report report = foliaTicks.read();
            return report == null ? null : clampMspt(report.msptAvg);
        }
        if (paperAverageTickTime != null) {
            try {
                Object value = paperAverageTickTime.invoke(null);
                // A negative or NaN average is ignored and the tick-time samples are used instead;
                // a good value is capped at 600,000 ms before rounding.
                if (value instanceof Double ms && !(ms < 0) && !ms.isNaN()) {
                    return round(Math.min(600_000.0, ms));
                }
            } catch (Throwable ignored) {
                paperAverageTickTime = null;
            }
        }
        long[] times = tickTimeSamples();
        if (times == null) return null;
        long sum = 0;
        int count = 0;
        for (long t : times) {
            // Only positive samples count, and samples are nanoseconds: 50,000,000 and 30,000,000
            // with a zero between them average to 40,000,000 ns, which is 40.0 ms.
            if (t > 0) {
                sum += t;
                count++;
            }
        }
        return count == 0 ? null : round(Math.min(600_000.0, (sum / (double) count) / 1.0e6));
    }

    /** 95th percentile tick time. */
    Double msptP95() {
        if (foliaTicks != null) {
            FoliaTicks.Report report = foliaTicks.read();
            return report == null ? null : clampMspt(report.msptP95);
        }
        long[] times = tickTimeSamples();
        if (times == null) return null;
        long[] positive = Arrays.stream(times).filter(t -> t > 0).sorted().toArray();
        if (positive.length == 0) return null;
        // The index is round(n × 0.95) − 1, capped at the last element and floored at 0: 100
        // samples give index 94, 10 give index 9 (the largest), and 1 gives index 0.
        int p95 = (int) Math.min(positive.length - 1, Math.round(positive.length * 0.95) - 1);
        return round(Math.min(600_000.0, positive[Math.max(0, p95)] / 1.0e6));
    }

    private long[] tickTimeSamples() {
        if (paperTickTimes != null) {
            try {
                Object value = paperTickTimes.invoke(null);
                // Paper's tick times win when non-empty; otherwise the internal field is tried,
                // and failing both, the last good internal read is returned, which may be null.
                if (value instanceof long[] ns && ns.length > 0) return ns;
            } catch (Throwable ignored) {
                paperTickTimes = null;
            }
        }
        if (nmsTickTimesField != null) {
            try {
                Object value = nmsTickTimesField.get(nmsServer);
                if (value instanceof long[] ns && ns.length > 0) {
                    nmsTickTimes = ns; // keep the last good read
                    return ns;
                }
            } catch (Throwable ignored) {
                nmsTickTimesField = null;
            }
        }
        return nmsTickTimes;
    }

    private Double measured(int seconds) {
        // Sums the newest slots by stepping back from ringIndex: with ringIndex 5 and a window of
        // 3 it reads slots 4, 3 and 2, then divides the total by 3.
        int window = Math.min(seconds, ringFilled);
        if (window <= 0) return null;
        long total = 0;
        int i = ringIndex;
        for (int n = 0; n < window; n++) {
            // Adding the length before the modulo keeps the index non-negative, so from ringIndex
            // 0 the first slot read is 899.
            i = (i - 1 + perSecond.length) % perSecond.length;
            total += perSecond[i];
        }
        return clampTps((double) total / window);
    }

    /** Caps MSPT and rounds it to two decimals. */
    private static Double clampMspt(Double ms) {
        return ms == null ? null : round(Math.min(600_000.0, ms));
    }

    private static Double clampTps(Double tps) {
        // NaN, infinite or negative readings become null; anything above 100 is capped, so 120
        // reads as 100.0.
        if (tps == null || Double.isNaN(tps) || Double.isInfinite(tps) || tps < 0) return null;
        return round(Math.min(100.0, tps));
    }

    private static Double round(double value) {
        // Rounds to two decimals through hundredths: 19.996 becomes 1999.6, which rounds to 2000,
        // giving 20.0.
        return Math.round(value * 100.0) / 100.0;
    }

    /** Where the numbers come from, shown on the status reply. */
    String source() {
        if (foliaTicks != null) {
            return foliaTicks.available() ? "Folia regions (laggiest region)" : "unavailable";
        }
        if (paperGetTps != null) return "Paper API";
        if (nmsRecentTpsField != null) return "server internals";
        // Because failed sources are set to null, this names the source the next read will try
        // first, not necessarily the one chosen at startup.
        if (selfMeasuring) return "tick counting (no MSPT on this server)";
        return "unavailable";
    }
}
