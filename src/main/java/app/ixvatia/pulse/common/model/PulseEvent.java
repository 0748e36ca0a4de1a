/*
 * Records one event with its time, one of the type constants and an optional label of up to 48
 * characters.
 */
package app.ixvatia.pulse.common.model;

import app.ixvatia.pulse.common.json.Json;

import java.time.Instant;

/**
 * A timestamped, typed event with an optional label.
 */
public final class PulseEvent {

    public static final String WATCHLIST_JOIN = "watchlist_join";
    public static final String CRASH = "crash";
    public static final String RESTART = "restart";
    public static final String ERROR_SPIKE = "error_spike";

    public final Instant t;
    public final String type;
    public final String label;

    public PulseEvent(Instant t, String type, String label) {
        this.t = t;
        this.type = type;
        // Labels are truncated to 48 characters.
        this.label = label != null && label.length() > 48 ? label.substring(0, 48) : label;
    }

    /**
     * t must not be null, since its toString call would throw.
     */
    public Json.Obj toJson() {
        return Json.obj()
                .put("t", t.toString())
                .put("type", type)
                .put("label", label);
    }
}
