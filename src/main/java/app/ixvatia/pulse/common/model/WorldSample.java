package app.ixvatia.pulse.common.model;

import app.ixvatia.pulse.common.json.Json;

/**
 * Holds per-world counts; the name must not be null because toJson calls its length.
 */
public final class WorldSample {
    public final String name;
    public Integer chunks;
    public Integer entities;

    public WorldSample(String name) {
        this.name = name;
    }

    public Json.Obj toJson() {
        return Json.obj()
                .put("name", name.length() > 64 ? name.substring(0, 64) : name)
                .put("chunks", chunks)
                .put("entities", entities);
    }
}
