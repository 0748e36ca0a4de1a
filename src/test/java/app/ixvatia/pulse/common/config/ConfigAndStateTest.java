/*
 * PulseConfig over config.yml and StateStore over state.properties and pending-events.txt: the
 * template, clamps, role, player groups, the fingerprint, the crash marker and carried events.
 */
package app.ixvatia.pulse.common.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Every test here gets its own empty directory from JUnit's TempDir, so config.yml,
 * state.properties and pending-events.txt start absent unless a test writes them.
 */
class ConfigAndStateTest {
    @TempDir
    Path dir;

    /**
     * Replaces the whole config.yml before loading, so a later PulseConfig.load(dir) in the same
     * test reads whatever this call wrote last.
     */
    private PulseConfig config(String yaml) throws IOException {
        Files.writeString(dir.resolve("config.yml"), yaml);
        return PulseConfig.load(dir);
    }

    @Test
    void theTemplateIsCopiedOnFirstLoadWithEveryDefault() throws IOException {
        // No config.yml exists yet, so load must produce the file and its defaults from the
        // template.
        PulseConfig config = PulseConfig.load(dir);
        assertEquals("https://api.collector.example", config.endpoint());
        assertEquals(30, config.interval());
        assertEquals(25, config.maxFollowers());
        assertTrue(config.sendPlayerList());
        assertFalse(config.debug());
        assertNull(config.roleOverride());
        assertEquals(Map.of(), config.playerGroups());
        // The metric name goes in as the failure message, so a failing run names the disabled
        // metric.
        for (String metric : List.of("players", "tps", "mspt", "heap", "gc", "cpu", "disk", "ping", "worlds", "errors")) {
            assertTrue(config.metric(metric), metric);
        }
    }

    @Test
    void valuesAreClampedTrimmedAndTheRoleReadLoosely() throws IOException {
        // The endpoint carries spaces and trailing slashes, the interval is below the floor,
        // max_followers is above the cap and the role is padded and mixed-case.
        PulseConfig config = config("endpoint: ' http://host/api// '\ninterval: 10\nmax_followers: 50000\n"
                + "role: ' Proxy '\nenabled_metrics: [heap]\n");
        assertEquals("http://host/api", config.endpoint());
        // An interval of 10 comes back as 20, so 20 is the lowest interval kept.
        assertEquals(20, config.interval());
        assertEquals(10_000, config.maxFollowers());
        assertEquals(PulseConfig.Role.PROXY, config.roleOverride());
        // Only heap is listed in enabled_metrics, so tps reads as off.
        assertFalse(config.metric("tps"));
        // An interval of 5000 is capped at 3600, and this file's role of chief is read again on
        // the next line.
        assertEquals(3600, config("interval: 5000\nrole: chief\n").interval());
        // An unknown role such as chief gives no override rather than an error.
        assertNull(PulseConfig.load(dir).roleOverride());
    }

    @Test
    void playerGroupsDropBlankAndOversizedEntriesAndStopAtTwenty() throws IOException {
        // Keys and values are trimmed, a blank value drops its entry and a 33-character key is too
        // long to keep.
        StringBuilder yaml = new StringBuilder("player_groups:\n  ' vip ': ' rank.vip '\n  blank: ' '\n  "
                + "x".repeat(33) + ": too.long.name\n");
        // With vip these make 26 usable entries, six more than the 20 kept.
        for (int i = 0; i < 25; i++) yaml.append("  g").append(i).append(": p").append(i).append('\n');
        Map<String, String> groups = config(yaml.toString()).playerGroups();
        assertEquals(20, groups.size());
        // vip is listed first and survives, so the cut falls on later entries.
        assertEquals("rank.vip", groups.get("vip"));
        assertFalse(groups.containsKey("blank"));
    }

    @Test
    void theFingerprintIsMadeOnceAndSavedWithTheRestOfTheFileKept() throws IOException {
        // The stored fingerprint is too short to be kept, and the comment line must outlive the
        // rewrite.
        PulseConfig config = config("# owner's note\nendpoint: http://host\nfingerprint: short\n");
        String fingerprint = config.fingerprintOrCreate();
        assertEquals(43, fingerprint.length());
        // A second call returns the fingerprint made by the first, not a new one.
        assertEquals(fingerprint, config.fingerprintOrCreate());
        // Saving the token rewrites config.yml, and the reload below shows the fingerprint was
        // written with it.
        config.setToken("tok");
        PulseConfig again = PulseConfig.load(dir);
        assertEquals(fingerprint, again.fingerprint());
        assertEquals("tok", again.token());
        assertTrue(Files.readString(dir.resolve("config.yml")).startsWith("# owner's note\n"));

        Files.writeString(dir.resolve("config.yml"), "endpoint: [unclosed\n");
        // Malformed YAML makes reload throw IOException.
        assertThrows(IOException.class, again::reload);
    }

    @Test
    void aRunWithoutACleanStopIsACrash() throws IOException {
        StateStore state = StateStore.load(dir);
        assertEquals("clean", state.beginRun());
        assertEquals("crash", StateStore.load(dir).beginRun());
        StateStore third = StateStore.load(dir);
        // Two runs have begun by now, and this load reads the count before its own beginRun.
        assertEquals(2, third.restartCount());
        assertEquals("crash", third.beginRun());
        // Ending cleanly clears the marker, so the next beginRun reports clean.
        third.endRunCleanly();
        StateStore fourth = StateStore.load(dir);
        assertEquals("clean", fourth.beginRun());
        // Read after the fourth beginRun, so it counts that run as well.
        assertEquals(4, fourth.restartCount());
    }

    @Test
    void pendingEventsAreCarriedOnceAndDroppedWhenTooOldOrMalformed() throws IOException {
        StateStore state = StateStore.load(dir);
        long now = System.currentTimeMillis();
        // Two events are current and one is ten minutes old; the label contains a pipe.
        state.savePendingEvents(List.of(
                new StateStore.StoredEvent(now, "watchlist_join", "A|B"),
                new StateStore.StoredEvent(now, "restart", null),
                new StateStore.StoredEvent(now - 10 * 60_000, "restart", null)));
        // Adds two malformed lines after the saved events.
        Files.writeString(dir.resolve("pending-events.txt"), "garbage\nx|restart\n", java.nio.file.StandardOpenOption.APPEND);
        List<StateStore.StoredEvent> taken = StateStore.load(dir).takePendingEvents();
        // The old event and both garbage lines are gone, and the pipe in the label comes back as a
        // space.
        assertEquals(List.of(new StateStore.StoredEvent(now, "watchlist_join", "A B"),
                new StateStore.StoredEvent(now, "restart", null)), taken);
        // The first take already emptied the file, so a second store finds nothing to carry.
        assertEquals(List.of(), state.takePendingEvents());
    }
}
