package app.ixvatia.pulse.bukkit;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.World;

/**
 * Reads the tick timings Folia keeps internally — the Bukkit API gives nothing to read here.
 *
 * <p>All internals are reached by reflection; any failure marks this reader broken, after which
 * it reports nothing.
 */
final class FoliaTicks {

    /** A report is re-read no more than once a second. */
    private static final long CACHE_NANOS = 1_000_000_000L;

    private Method craftWorldHandle;     // CraftWorld.getHandle() -> ServerLevel
    private Field regioniserField;       // ServerLevel.regioniser (a public field)
    private Method computeForAllRegions; // Regioniser.computeForAllRegions(Consumer)
    private Method regionData;           // ThreadedRegion.getData() -> TickRegionData
    private Method schedulingHandle;     // TickRegionData.getRegionSchedulingHandle()
    private Method globalTickData;       // RegionizedServer.getGlobalTickData()
    private Method report5s, report1m, report5m, report15m; // TickRegionScheduler$RegionScheduleHandle

    private volatile boolean broken;

    private Report cached;
    private long cachedAt;

    /** TPS and timing across the whole world — which, under Folia, is every region combined. */
    static final class Report {
        /** The worst region's average for each window: 1m, 5m, 15m. Null where it cannot be read. */
        final Double[] tps = new Double[3];
        Double msptAvg;
        Double msptP95;
    }

    FoliaTicks() {
        try {
            Class<?> server = Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            globalTickData = server.getMethod("getGlobalTickData");

            Class<?> sched = Class.forName("io.papermc.paper.threadedregions.TickRegionScheduler$RegionScheduleHandle");
            report5s = sched.getMethod("getTickReport5s", long.class);
            report1m = sched.getMethod("getTickReport1m", long.class);
            report5m = sched.getMethod("getTickReport5m", long.class);
            report15m = sched.getMethod("getTickReport15m", long.class);

            Class<?> data = Class.forName("io.papermc.paper.threadedregions.TickRegions$TickRegionData");
            schedulingHandle = data.getMethod("getRegionSchedulingHandle");

            Class<?> region = Class.forName("io.papermc.paper.threadedregions.ThreadedRegionizer$ThreadedRegion");
            regionData = region.getMethod("getData");

            Class<?> regioniser = Class.forName("io.papermc.paper.threadedregions.ThreadedRegionizer");
            computeForAllRegions = regioniser.getMethod("computeForAllRegions", Consumer.class);
        } catch (Throwable t) {
            broken = true;
        }
    }

    boolean available() {
        return !broken;
    }

    /** Returns the report, cached for up to a second, or null if it cannot be read. Callable from any thread. */
    synchronized Report read() {
        if (broken) return null;
        long now = System.nanoTime();
        if (cached != null && now - cachedAt < CACHE_NANOS) return cached;
        try {
            // One handle per region, plus one for the global tick.
            List<Object> handles = new ArrayList<>();
            handles.add(globalTickData.invoke(null));
            for (World world : Bukkit.getWorlds()) {
                Object level = levelOf(world);
                Object regioniser = regioniserField(level).get(level);
                List<Object> regions = new ArrayList<>();
                computeForAllRegions.invoke(regioniser, (Consumer<Object>) regions::add);
                for (Object region : regions) {
                    Object data = regionData.invoke(region);
                    if (data != null) handles.add(schedulingHandle.invoke(data));
                }
            }

            Report report = new Report();
            Method[] windows = {report1m, report5m, report15m};
            for (Object handle : handles) {
                if (handle == null) continue;
                // TPS: for each window take the worst region.
                for (int i = 0; i < windows.length; i++) {
                    Object tick = windows[i].invoke(handle, now);
                    Double tps = average(tick, "tpsData", "segmentAll");
                    if (tps != null && (report.tps[i] == null || tps < report.tps[i])) {
                        report.tps[i] = tps;
                    }
                }
                // Timing: worst region for the mean, worst 5% for the spike figure.
                Object recent = report5s.invoke(handle, now);
                Double mean = average(recent, "timePerTickData", "segmentAll");
                if (mean != null && (report.msptAvg == null || mean > report.msptAvg)) {
                    report.msptAvg = mean;
                }
                Double tail = average(recent, "timePerTickData", "segment5PercentWorst");
                if (tail != null && (report.msptP95 == null || tail > report.msptP95)) {
                    report.msptP95 = tail;
                }
            }
            // Nanoseconds to milliseconds.
            if (report.msptAvg != null) report.msptAvg /= 1_000_000.0;
            if (report.msptP95 != null) report.msptP95 /= 1_000_000.0;
            cached = report;
            cachedAt = now;
            return report;
        } catch (Throwable t) {
            // Stop asking after any failure.
            broken = true;
            cached = null;
            return null;
        }
    }

    private Object levelOf(World world) throws Exception {
        if (craftWorldHandle == null) {
            Method m = world.getClass().getMethod("getHandle");
            m.setAccessible(true);
            craftWorldHandle = m;
        }
        return craftWorldHandle.invoke(world);
    }

    private Field regioniserField(Object level) throws Exception {
        if (regioniserField == null) {
            Field f = level.getClass().getField("regioniser");
            f.setAccessible(true);
            regioniserField = f;
        }
        return regioniserField;
    }

    /** Reads {@code report.member().segment().average()} without naming the types. */
    private static Double average(Object report, String member, String segment) {
        if (report == null) return null;
        try {
            Object pair = call(report, member);
            Object doubleAverage = pair == null ? null : call(pair, segment);
            Object value = doubleAverage == null ? null : call(doubleAverage, "average");
            if (!(value instanceof Double d) || d.isNaN() || d.isInfinite() || d < 0) return null;
            return d;
        } catch (Throwable t) {
            return null;
        }
    }

    private static Object call(Object target, String name) throws Exception {
        Method m = target.getClass().getMethod(name);
        m.setAccessible(true);
        return m.invoke(target);
    }
}
