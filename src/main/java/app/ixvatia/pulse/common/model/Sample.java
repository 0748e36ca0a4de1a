/*
 * Collects one measurement, with every metric left null when it is unknown. The time defaults to
 * the moment of creation. toJson writes each metric under a snake-case key and adds at most the
 * first 50 worlds.
 */
package app.ixvatia.pulse.common.model;

import app.ixvatia.pulse.common.json.Json;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

public final class Sample {
    /**
     * Defaults to creation time; SampleBuffer deduplicates and drops samples by this value.
     */
    public Instant t = Instant.now();

    public Integer playersOnline;
    public Integer playersMax;
    public Double tps1m;
    public Double tps5m;
    public Double tps15m;
    public Double msptAvg;
    public Double msptP95;
    public Integer heapUsedMb;
    public Integer heapAllocMb;
    public Integer heapMaxMb;
    public Integer gcPauses;
    public Integer gcPauseMsTotal;
    public Double cpuProcessPct;
    public Double diskFreeMb;
    public Integer avgPlayerPingMs;
    public Double errorLogRate;

    public List<WorldSample> worlds = new ArrayList<>();

    public Json.Obj toJson() {
        Json.Obj o = Json.obj()
                .put("t", t.toString())
                .put("players_online", playersOnline)
                .put("players_max", playersMax)
                .put("tps_1m", tps1m)
                .put("tps_5m", tps5m)
                .put("tps_15m", tps15m)
                .put("mspt_avg", msptAvg)
                .put("mspt_p95", msptP95)
                .put("heap_used_mb", heapUsedMb)
                .put("heap_alloc_mb", heapAllocMb)
                .put("heap_max_mb", heapMaxMb)
                .put("gc_pauses", gcPauses)
                .put("gc_pause_ms_total", gcPauseMsTotal)
                .put("cpu_process_pct", cpuProcessPct)
                .put("disk_free_mb", diskFreeMb)
                .put("avg_player_ping_ms", avgPlayerPingMs)
                .put("error_log_rate", errorLogRate);
        // The worlds key is omitted entirely when the list is empty.
        if (!worlds.isEmpty()) {
            Json.Arr arr = Json.arr();
            int max = Math.min(worlds.size(), 50); // at most 50 worlds
            for (int i = 0; i < max; i++) arr.add(worlds.get(i).toJson());
            o.put("worlds", arr);
        }
        return o;
    }
}
