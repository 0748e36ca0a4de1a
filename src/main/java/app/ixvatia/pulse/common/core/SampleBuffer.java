/*
 * Holds recent Sample objects in insertion order, at most CAPACITY of them. It keeps a running
 * count of samples pushed out by the capacity limit. Callers read a snapshot with peek and then
 * remove from the front with drop or dropOlderThan. Every method locks the instance, so the add,
 * peek and drop calls can come from different threads.
 */
package app.ixvatia.pulse.common.core;

import app.ixvatia.pulse.common.model.Sample;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Bounded, time-stamped sample buffer. When full, the oldest samples are
 * dropped, so memory use stays bounded.
 */
public final class SampleBuffer {

    /** Maximum number of buffered samples. */
    public static final int CAPACITY = 60;

    private final Deque<Sample> samples = new ArrayDeque<>(CAPACITY);
    /**
     * Counts only evictions made by add; drop, dropOlderThan and clear do not change it.
     */
    private long dropped;

    public synchronized void add(Sample sample) {
        // Evicts from the front until there is room, so the 61st add removes the oldest sample and
        // raises the dropped count by one.
        while (samples.size() >= CAPACITY) {
            samples.pollFirst();
            dropped++;
        }
        samples.addLast(sample);
    }

    /** Snapshot of the oldest samples, up to {@code max}, without removing them. */
    public synchronized List<Sample> peek(int max) {
        List<Sample> out = new ArrayList<>(Math.min(max, samples.size()));
        // Two samples with the same epoch millisecond never share a snapshot: the second one ends
        // it, so the snapshot is always the front of the buffer that drop(n) removes, and the
        // list can hold fewer than max entries while more samples remain.
        Set<Long> seenTimestamps = new HashSet<>();
        for (Sample sample : samples) {
            if (out.size() >= max) break;
            // Stop at a sample whose millisecond timestamp is already in the snapshot.
            if (!seenTimestamps.add(sample.t.toEpochMilli())) break;
            out.add(sample);
        }
        return out;
    }

    /** Drop everything strictly older than {@code cutoff}. Returns how many were dropped. */
    public synchronized int dropOlderThan(Instant cutoff) {
        int removed = 0;
        // Stops at the first sample that is not before the cutoff, so an older sample behind it
        // stays; this assumes samples were added in time order.
        while (!samples.isEmpty() && samples.peekFirst().t.isBefore(cutoff)) {
            samples.pollFirst();
            removed++;
        }
        return removed;
    }

    /** Remove the oldest {@code n} samples. */
    public synchronized void drop(int n) {
        for (int i = 0; i < n && !samples.isEmpty(); i++) {
            samples.pollFirst();
        }
    }

    public synchronized void clear() {
        samples.clear();
    }

    public synchronized int size() {
        return samples.size();
    }

    public synchronized long droppedTotal() {
        return dropped;
    }
}
