package app.ixvatia.pulse.common.platform;

/** A handle to something {@link PulseScheduler} is running. */
public interface PulseTask {

    /** Stop scheduling further runs. An in-flight run is allowed to finish. */
    void cancel();
}
