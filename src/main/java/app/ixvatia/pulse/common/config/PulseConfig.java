/*
 * Wraps the plugin's YAML configuration: load() copies a bundled template into the data folder
 * when no config.yml exists, then parses it into a YamlDocument. Most getters read the document on
 * each call and apply defaults, stripping and clamping, while the enabled metrics and player
 * groups are parsed once per load or reload and cached. The setters change one key in memory and
 * at once write the whole document back to the same file. reload() swaps in a freshly parsed
 * document and recomputes the cached values.
 */
package app.ixvatia.pulse.common.config;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The plugin's {@code config.yml}, read through {@link YamlDocument}.
 * The bundled template is copied on first run.
 */
public final class PulseConfig {

    /** Metric identifiers accepted in {@code enabled_metrics}. */
    public static final String METRIC_PLAYERS = "players";
    public static final String METRIC_TPS = "tps";
    public static final String METRIC_MSPT = "mspt";
    public static final String METRIC_HEAP = "heap";
    public static final String METRIC_GC = "gc";
    public static final String METRIC_CPU = "cpu";
    public static final String METRIC_DISK = "disk";
    public static final String METRIC_PING = "ping";
    public static final String METRIC_WORLDS = "worlds";
    public static final String METRIC_ERRORS = "errors";

    /** Server roles accepted in the {@code role} config key (lowercase). */
    public enum Role {
        /**
         * Each constant carries the lowercase string used in the register payload; roleOverride
         * maps config text onto these.
         */
        PLUGIN("plugin"),
        PROXY("proxy"),
        BACKEND("backend");

        private final String wire;

        Role(String wire) {
            this.wire = wire;
        }

        /** Lowercase form sent in the register payload's {@code role} field. */
        public String wire() {
            return wire;
        }
    }

    /**
     * Used when enabled_metrics is absent, so every metric is on by default.
     */
    private static final List<String> DEFAULT_METRICS = List.of(
            METRIC_PLAYERS, METRIC_TPS, METRIC_MSPT, METRIC_HEAP, METRIC_GC,
            METRIC_CPU, METRIC_DISK, METRIC_PING, METRIC_WORLDS, METRIC_ERRORS);

    private final Path file;
    private YamlDocument doc;
    private Set<String> metrics;
    /**
     * Volatile, so a thread calling playerGroups() sees the map built by the latest reload.
     */
    private volatile Map<String, String> playerGroups;

    private PulseConfig(Path file, YamlDocument doc) {
        this.file = file;
        this.doc = doc;
        this.metrics = readMetrics(doc);
        this.playerGroups = readPlayerGroups(doc);
    }

    /**
     * Loads {@code config.yml}, copying the bundled template on first run.
     *
     * @param dataFolder the plugin's data folder.
     */
    public static PulseConfig load(Path dataFolder) throws IOException {
        // The template is copied only when config.yml is missing, so an existing file, even an
        // edited or partial one, is never overwritten; keys it lacks fall back to the getter
        // defaults.
        Files.createDirectories(dataFolder);
        Path file = dataFolder.resolve("config.yml");
        if (!Files.exists(file)) {
            try (InputStream in = template()) {
                Files.copy(in, file);
            }
        }
        return new PulseConfig(file, YamlDocument.load(file));
    }

    private static InputStream template() throws IOException {
        // A jar without the template resource fails load() with IOException instead of leaving an
        // empty config file.
        InputStream in = PulseConfig.class.getResourceAsStream("/pulse-config.yml");
        if (in == null) {
            throw new IOException("bundled config template is missing from the jar");
        }
        return in;
    }

    /** Re-reads the file from disk. */
    public void reload() throws IOException {
        // The document is replaced first because the cached metrics and player groups are derived
        // from it; until both are recomputed, readers may still see the previous values.
        this.doc = YamlDocument.load(file);
        this.metrics = readMetrics(doc);
        this.playerGroups = readPlayerGroups(doc);
    }

    private static Set<String> readMetrics(YamlDocument doc) {
        // The set keeps the configured order and drops duplicates; names are not checked against
        // the METRIC_ constants, so a misspelled entry simply never matches in metric().
        return new LinkedHashSet<>(doc.getList("enabled_metrics", DEFAULT_METRICS));
    }

    /**
     * Validates the {@code player_groups} map of group name to permission:
     * blank or oversized entries are dropped, duplicates keep the first value,
     * and the entry count is capped at {@link #MAX_PLAYER_GROUPS}.
     */
    public static final int MAX_PLAYER_GROUPS = 20;
    public static final int MAX_GROUP_NAME = 32;
    public static final int MAX_GROUP_PERMISSION = 128;

    private static Map<String, String> readPlayerGroups(YamlDocument doc) {
        Map<String, String> out = new LinkedHashMap<>();
        // Example: entries "  vip " to "pulse.vip", " " to "x", then "vip" to "other" yield
        // {vip=pulse.vip}: the first is stripped and kept, the blank name is dropped, and the
        // duplicate keeps the first permission.
        for (Map.Entry<String, String> entry : doc.getMap("player_groups").entrySet()) {
            String name = entry.getKey().strip();
            String permission = entry.getValue().strip();
            if (name.isEmpty() || name.length() > MAX_GROUP_NAME
                    || permission.isEmpty() || permission.length() > MAX_GROUP_PERMISSION) {
                continue;
            }
            out.putIfAbsent(name, permission);
            // The check follows each insert and duplicates do not grow the map, so at most 20
            // distinct groups are kept and later entries are ignored.
            if (out.size() >= MAX_PLAYER_GROUPS) {
                break;
            }
        }
        // Wrapped unmodifiable so callers of playerGroups() cannot change the cached map.
        return Collections.unmodifiableMap(out);
    }

    /** Pulse endpoint, trailing slashes stripped. */
    public String endpoint() {
        // Repeated trailing slashes are all removed, so "host/api//" becomes "host/api", which
        // lets request paths starting with '/' be appended directly.
        String value = doc.getString("endpoint", "https://api.collector.example").strip();
        while (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    /** Display-name override, or empty when unset. */
    public String name() {
        return doc.getString("name", "").strip();
    }

    /** The bearer token, or empty when unset. */
    public String token() {
        return doc.getString("token", "").strip();
    }

    /** The persistent server fingerprint, or empty before it is generated. */
    public String fingerprint() {
        return doc.getString("fingerprint", "").strip();
    }

    /** Shared network secret ({@code network_secret}). */
    public String networkSecret() {
        return doc.getString("network_secret", "").strip();
    }

    /** Optional human label for the network ({@code network_name}). */
    public String networkName() {
        return doc.getString("network_name", "").strip();
    }

    /**
     * Operator role override ({@code role: auto/plugin/proxy/backend}).
     *
     * @return the forced role, or {@code null} for {@code auto} or an
     *         unrecognized value.
     */
    public Role roleOverride() {
        // Matching ignores case and surrounding spaces: " Proxy " gives PROXY, while auto, an
        // empty value or any unknown word gives null.
        String value = doc.getString("role", "auto").strip().toLowerCase(Locale.ROOT);
        return switch (value) {
            case "plugin" -> Role.PLUGIN;
            case "proxy" -> Role.PROXY;
            case "backend" -> Role.BACKEND;
            default -> null;
        };
    }

    /** Collector interval in seconds, clamped to 20–3600 (default 30). */
    public int interval() {
        // Example: interval 10 becomes 20, 5000 becomes 3600, and a missing key gives 30.
        return Math.max(20, Math.min(3600, doc.getInt("interval", 30)));
    }

    /** Follower cap, clamped to 1–10000 (default 25). */
    public int maxFollowers() {
        // Example: 0 becomes 1 and 50000 becomes 10000.
        return Math.max(1, Math.min(10_000, doc.getInt("max_followers", 25)));
    }

    /** Whether payloads include the player name list (default on). */
    public boolean sendPlayerList() {
        return doc.getBoolean("send_player_list", true);
    }

    /**
     * The validated {@code player_groups} entries as an immutable map of
     * group name to permission. Empty when unconfigured.
     */
    public Map<String, String> playerGroups() {
        return playerGroups;
    }

    /** Verbose diagnostics ({@code debug: true}). Default off. */
    public boolean debug() {
        return doc.getBoolean("debug", false);
    }

    /** Whether a metric category is enabled. */
    public boolean metric(String name) {
        return metrics.contains(name);
    }

    /** The backing file. */
    public Path file() {
        return file;
    }

    /** Stores a token and saves the file. */
    public void setToken(String token) throws IOException {
        // Like the other setters, the key is changed in memory before saving, so if save throws
        // IOException the new value stays in the document but not on disk.
        doc.set("token", token);
        doc.save(file);
    }

    /** Stores the network secret and saves the file. */
    public void setNetworkSecret(String secret) throws IOException {
        doc.set("network_secret", secret);
        doc.save(file);
    }

    /** Stores the network name and saves the file. */
    public void setNetworkName(String name) throws IOException {
        doc.set("network_name", name);
        doc.save(file);
    }

    /**
     * Stores the display name for this server and saves the file.
     *
     * @param name the server name.
     */
    public void setName(String name) throws IOException {
        doc.set("name", name);
        doc.save(file);
    }

    /**
     * Returns the stored fingerprint when it has at least 43 characters,
     * otherwise generates one (base64url of 32 random bytes), persists it and
     * returns it.
     */
    public String fingerprintOrCreate() throws IOException {
        String existing = fingerprint();
        // Base64url of 32 bytes without padding is exactly 43 characters, so any shorter stored
        // value, including the empty default, is replaced by a new one.
        if (existing.length() >= 43) {
            return existing;
        }
        byte[] bytes = new byte[32];
        // SecureRandom makes the fingerprint unpredictable; once saved, it is returned unchanged
        // on every later call and start.
        new SecureRandom().nextBytes(bytes);
        String generated = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        doc.set("fingerprint", generated);
        doc.save(file);
        return generated;
    }
}
