/*
 * Lets tests outside this package build a core on a clock they move.
 */
package app.ixvatia.pulse.common.core;

import app.ixvatia.pulse.common.config.PulseConfig;
import app.ixvatia.pulse.common.config.StateStore;
import app.ixvatia.pulse.common.platform.Platform;

import java.util.function.LongSupplier;

/** The core's clock constructor, for tests in other packages. */
public final class TestCores {
    private TestCores() {
    }

    public static PulseCore create(Platform platform, PulseConfig config, StateStore state, LongSupplier clock) {
        return new PulseCore(platform, config, state, clock);
    }
}
