/*
 * Error counting through Log4j2: ERROR and FATAL events logged anywhere are counted, others not.
 */
package app.ixvatia.pulse.common.metrics;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.ixvatia.pulse.testing.TestPlatform;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.junit.jupiter.api.Test;

class ErrorRateCounterTest {

    @Test
    void countsErrorAndFatalEventsOnTheRootLogger() {
        ErrorRateCounter counter = new ErrorRateCounter();
        counter.attach(new TestPlatform(null).logger());
        assertTrue(counter.attached());
        counter.drainRatePerMinute();
        Logger log = LogManager.getLogger("some.other.plugin");
        log.warn("not counted");
        log.error("counted");
        log.fatal("counted");
        // Two counted events over at least the one-second floor give at most 120 a minute.
        double rate = counter.drainRatePerMinute();
        assertTrue(rate > 0 && rate <= 120.0, "rate " + rate);
        counter.detach();
        assertNull(counter.drainRatePerMinute());
    }
}
