/*
 * The small parts the core rests on: Backoff's waits, SampleBuffer's bounds and Watchlist's
 * matching.
 */
package app.ixvatia.pulse.common.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.ixvatia.pulse.common.model.Sample;

import java.time.Instant;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

class RulesTest {

    /**
     * Only the timestamp is set, which is all the buffer rules below look at.
     */
    private static Sample at(long millis) {
        Sample sample = new Sample();
        sample.t = Instant.ofEpochMilli(millis);
        return sample;
    }

    @Test
    void backoffGrowsWithinItsBoundsAndResets() {
        // The test moves this clock by hand, so ready and remainingMillis depend only on
        // addAndGet.
        AtomicLong clock = new AtomicLong(1_000_000);
        Backoff backoff = new Backoff(clock::get);
        assertTrue(backoff.ready());
        // The first failure waits exactly 5,000 ms and leaves the backoff not ready.
        assertEquals(5_000, backoff.fail());
        assertFalse(backoff.ready());
        long second = backoff.fail();
        assertTrue(second >= 5_000 && second <= 10_000, "second wait " + second);
        // However many failures pile up, no wait exceeds 900,000 ms.
        for (int i = 0; i < 10; i++) assertTrue(backoff.fail() <= 900_000);
        // failFor takes seconds: 0 is raised to the 1,000 ms floor and 3,600 s, or 3,600,000 ms,
        // is capped at 900,000.
        assertEquals(1_000, backoff.failFor(0));
        assertEquals(900_000, backoff.failFor(3_600));
        // 899,000 of the 900,000 ms have passed, leaving 1,000.
        clock.addAndGet(899_000);
        assertEquals(1_000, backoff.remainingMillis());
        backoff.reset();
        assertTrue(backoff.ready());
        assertEquals(0, backoff.attempts());
    }

    @Test
    void sampleBufferKeepsTheNewestSixtyHoldsBackARepeatedMillisecondAndAgesOut() {
        SampleBuffer buffer = new SampleBuffer();
        // 62 samples one second apart overflow the 60 slots, so the first two are dropped and the
        // oldest kept is at 2000 ms.
        for (int i = 0; i < 62; i++) buffer.add(at(i * 1000L));
        assertEquals(60, buffer.size());
        assertEquals(2, buffer.droppedTotal());
        assertEquals(Instant.ofEpochMilli(2000), buffer.peek(1).get(0).t);

        // Timestamps 5, 5, 9 and 1 ms: a repeated millisecond followed by one that goes backwards.
        SampleBuffer twins = new SampleBuffer();
        twins.add(at(5));
        twins.add(at(5));
        twins.add(at(9));
        twins.add(at(1));
        // The twin waits for the next snapshot, so dropping what was sent leaves it first.
        assertEquals(1, twins.peek(10).size());
        twins.drop(1);
        // The order of arrival is kept; the buffer does not sort by time.
        assertEquals(List.of(5L, 9L, 1L),
                twins.peek(10).stream().map(s -> s.t.toEpochMilli()).toList());
        // Stops at the first sample not older than the cutoff, even with an older one behind it.
        assertEquals(1, twins.dropOlderThan(Instant.ofEpochMilli(6)));
        assertEquals(2, twins.size());
    }

    @Test
    void watchlistMatchesIgnoringCaseAndKeepsItsListWhenNoneComes() {
        Watchlist watchlist = new Watchlist();
        // Blank names are dropped, surrounding spaces are trimmed and bob and BOB count as one
        // name, with the later spelling kept as BOB.
        watchlist.replace(List.of(" Alice ", "", "bob", "BOB"));
        assertEquals("Alice", watchlist.match("ALICE"));
        assertEquals("BOB", watchlist.match("Bob"));
        assertEquals(2, watchlist.size());
        // A null list keeps the current two names.
        watchlist.replace(null);
        assertEquals(2, watchlist.size());
        assertNull(watchlist.match("carol"));
    }
}
