/*
 * Keeps small pieces of state across restarts in a properties file, loaded once by load() and
 * rewritten in full on every change. beginRun() at start and endRunCleanly() at a clean stop work
 * as a pair around a marker file: a marker still present at the next start means the last run
 * ended without the clean-stop call. savePendingEvents and takePendingEvents move lifecycle events
 * through a separate pipe-separated text file, and each take consumes the file. Write failures are
 * swallowed throughout, so the in-memory values stay in effect for the rest of the run.
 */
package app.ixvatia.pulse.common.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Plugin-internal state kept outside the config — server ID, restart
 * bookkeeping and network flag — in a Java-properties file in the data
 * folder, plus a file of buffered lifecycle events.
 */
public final class StateStore {

    private static final String FILE = "state.properties";
    /** Crash-detection marker: written at start, removed at clean stop. */
    private static final String MARKER = "running";
    /** Buffered lifecycle events carried across a restart. */
    private static final String EVENTS = "pending-events.txt";
    /**
     * Nine minutes, 540000 ms; buffered events older than this when read back are discarded.
     */
    private static final long EVENT_MAX_AGE_MS = 9 * 60_000L;

    private final Path folder;
    /**
     * Filled once by load() and held for the object's life; every setter rewrites the whole file
     * from it.
     */
    private final Properties props = new Properties();

    private StateStore(Path folder) {
        this.folder = folder;
    }

    /** Loads (or creates) the state store in the plugin's data folder. */
    public static StateStore load(Path dataFolder) throws IOException {
        Files.createDirectories(dataFolder);
        StateStore store = new StateStore(dataFolder);
        Path file = dataFolder.resolve(FILE);
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                store.props.load(in);
            }
        }
        return store;
    }

    /**
     * The file is truncated and rewritten on each call; an IOException leaves the in-memory
     * properties changed but not on disk.
     */
    private void save() {
        try (OutputStream out = Files.newOutputStream(folder.resolve(FILE))) {
            props.store(out, "Collector internal state - not meant to be edited");
        } catch (IOException ignored) {
            // state write failure is non-fatal
        }
    }

    /** The Pulse-assigned server ID, or {@code null} when none is stored. */
    public String serverId() {
        // A cleared ID is stored as an empty string, so setServerId(null) followed by serverId()
        // gives null.
        String value = props.getProperty("server_id", "");
        return value.isEmpty() ? null : value;
    }

    public void setServerId(String id) {
        props.setProperty("server_id", id == null ? "" : id);
        save();
    }

    /** How many times a run has been started. */
    public int restartCount() {
        try {
            // A missing or non-numeric count reads as 0, so the next beginRun records 1.
            return Integer.parseInt(props.getProperty("restart_count", "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Whether this server is recorded as having joined a network. */
    public boolean networkJoined() {
        // Only "true", in any letter case, reads as true; anything else, including a garbled
        // value, is false.
        return Boolean.parseBoolean(props.getProperty("network_joined", "false"));
    }

    public void setNetworkJoined(boolean joined) {
        props.setProperty("network_joined", Boolean.toString(joined));
        save();
    }

    /**
     * Call once at start. Detects whether the previous run ended without a
     * clean stop (marker left behind), bumps the restart counter, records the
     * reason and writes the marker. Returns {@code crash} or {@code clean}.
     */
    public String beginRun() {
        Path marker = folder.resolve(MARKER);
        // The marker has to be checked before it is rewritten below, or every start would look
        // like a crash. Example: count 4 with a leftover marker becomes 5 with reason crash.
        boolean unclean = Files.exists(marker);
        props.setProperty("restart_count", Integer.toString(restartCount() + 1));
        String reason = unclean ? "crash" : "clean";
        props.setProperty("last_restart_reason", reason);
        save();
        try {
            // Only the marker's existence matters; the timestamp written into it is not read back
            // here.
            Files.writeString(marker, Long.toString(System.currentTimeMillis()));
        } catch (IOException ignored) {
            // best effort
        }
        return reason;
    }

    /** Call on a clean stop; removes the crash-detection marker. */
    public void endRunCleanly() {
        try {
            // Deleting the marker is what makes the next beginRun report clean.
            Files.deleteIfExists(folder.resolve(MARKER));
        } catch (IOException ignored) {
            // worst case: next start looks like a crash
        }
    }

    /** Reason recorded for the last start ({@code crash} or {@code clean}). */
    public String lastRestartReason() {
        // Defaults to clean before any beginRun has been recorded.
        return props.getProperty("last_restart_reason", "clean");
    }

    /**
     * A buffered lifecycle event.
     */
    public record StoredEvent(long at, String type, String label) {
    }

    /** Writes pending events to disk ('|' in labels replaced); deletes the file when empty. */
    public void savePendingEvents(List<StoredEvent> events) {
        Path file = folder.resolve(EVENTS);
        try {
            if (events.isEmpty()) {
                Files.deleteIfExists(file);
                return;
            }
            List<String> lines = new ArrayList<>(events.size());
            for (StoredEvent event : events) {
                // Each event becomes one line "at|type|label"; a null label writes an empty field,
                // which takePendingEvents reads back as null.
                lines.add(event.at() + "|" + event.type() + "|"
                        + (event.label() == null ? "" : event.label().replace('|', ' ')));
            }
            // The whole file is replaced, so the list passed in must hold every pending event, not
            // just new ones.
            Files.write(file, lines, StandardCharsets.UTF_8);
        } catch (IOException ignored) {
            // buffered events are best-effort
        }
    }

    /**
     * Reads and deletes the buffered events, dropping malformed lines and
     * entries older than {@link #EVENT_MAX_AGE_MS}.
     */
    public List<StoredEvent> takePendingEvents() {
        Path file = folder.resolve(EVENTS);
        List<StoredEvent> out = new ArrayList<>();
        try {
            if (!Files.exists(file)) {
                return out;
            }
            // Example: with now at 1,000,000 ms the cutoff is 460,000, so a line stamped 400,000
            // is skipped.
            long oldest = System.currentTimeMillis() - EVENT_MAX_AGE_MS;
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                // A limit of 3 keeps everything after the second '|' in the label; "5|stop" has
                // two parts and still parses, with no label.
                String[] parts = line.split("\\|", 3);
                if (parts.length < 2) {
                    continue;
                }
                long at;
                try {
                    at = Long.parseLong(parts[0].strip());
                } catch (NumberFormatException e) {
                    continue;
                }
                if (at < oldest) {
                    continue;
                }
                // A blank label becomes null; a kept label is not stripped, while the type is.
                String label = parts.length > 2 && !parts[2].isBlank() ? parts[2] : null;
                out.add(new StoredEvent(at, parts[1].strip(), label));
            }
            // The file is deleted only after every line was read, so events are handed out once;
            // if reading throws, the file is left for a later call.
            Files.deleteIfExists(file);
        } catch (IOException ignored) {
            // best-effort; entries that can't be read are dropped
        }
        return out;
    }
}
