/*
 * Reads JVM heap, garbage collection, process CPU and disk space figures, reporting absent values
 * as null or zero. The constructor resolves the optional getProcessCpuLoad method once. gcDelta
 * keeps the previous GC totals between calls, so it must be called by one sampler in sequence to
 * give per-interval values.
 */
package app.ixvatia.pulse.common.metrics;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.nio.file.Path;

/**
 * Portable system metrics via java.lang.management, with process CPU load
 * read reflectively when the JVM exposes it.
 */
public final class SystemMetrics {
    private static final long MB = 1024L * 1024L;

    private long lastGcCount = -1;
    private long lastGcTimeMs = -1;

    /**
     * Both stay null when the JVM bean does not have the extended interface, and cpuProcessPct
     * then returns null.
     */
    private Method processCpuLoad;
    private Object osBean;

    public SystemMetrics() {
        try {
            osBean = ManagementFactory.getOperatingSystemMXBean();
            Class<?> sun = Class.forName("com.sun.management.OperatingSystemMXBean");
            if (sun.isInstance(osBean)) {
                processCpuLoad = sun.getMethod("getProcessCpuLoad");
            } else {
                osBean = null;
            }
        } catch (Throwable ignored) { // JVM-private bean surface: optional, never fatal
            osBean = null;
            processCpuLoad = null;
        }
    }

    public int heapUsedMb() {
        Runtime r = Runtime.getRuntime();
        // Used heap is committed minus free memory, in whole megabytes rounded down.
        return (int) ((r.totalMemory() - r.freeMemory()) / MB);
    }

    /** committed (allocated) heap */
    public int heapAllocMb() {
        return (int) (Runtime.getRuntime().totalMemory() / MB);
    }

    public int heapMaxMb() {
        long max = Runtime.getRuntime().maxMemory();
        // The JVM reports Long.MAX_VALUE when there is no maximum, which becomes 0 here.
        return max == Long.MAX_VALUE ? 0 : (int) (max / MB);
    }

    /** [collections, collection ms] since the previous call; zeros on the first call */
    public int[] gcDelta() {
        long totalCount = 0;
        long totalTime = 0;
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
            long c = gc.getCollectionCount();
            long t = gc.getCollectionTime();
            // Collectors report -1 when a value is undefined, so only positive values are added.
            if (c > 0) totalCount += c;
            if (t > 0) totalTime += t;
        }
        if (lastGcCount < 0) {
            lastGcCount = totalCount;
            lastGcTimeMs = totalTime;
            return new int[]{0, 0};
        }
        // Deltas are clamped to 0 to 100,000 collections and 0 to one hour of milliseconds, so a
        // counter reset or large jump cannot give a negative or overflowing int.
        int dCount = (int) Math.max(0, Math.min(100_000, totalCount - lastGcCount));
        int dTime = (int) Math.max(0, Math.min(3_600_000, totalTime - lastGcTimeMs));
        lastGcCount = totalCount;
        lastGcTimeMs = totalTime;
        return new int[]{dCount, dTime};
    }

    /** null when unavailable */
    public Double cpuProcessPct() {
        if (processCpuLoad == null || osBean == null) return null;
        try {
            Object v = processCpuLoad.invoke(osBean);
            if (!(v instanceof Double load)) return null;
            // A negative load means the value is not available yet, so it is reported as null.
            if (load < 0 || load.isNaN() || load.isInfinite()) return null;
            // The load is a fraction from 0 to 1, so 0.25 becomes 25.0; the result is capped at
            // 6400.
            return Math.min(6400.0, load * 100.0);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Free space of the volume holding {@code path}; null when unmeasurable. */
    public Double diskFreeMb(Path path) {
        try {
            long free = path.toFile().getUsableSpace();
            // Whole megabytes are computed with integer division before conversion, and zero free
            // space is reported as null.
            return free <= 0 ? null : (double) (free / MB);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
