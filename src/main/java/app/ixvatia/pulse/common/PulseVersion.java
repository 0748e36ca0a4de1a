/*
 * Reads the client version string once, when the class initializes, from a classpath resource and
 * exposes it as a constant for version labels elsewhere.
 */
package app.ixvatia.pulse.common;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Baked-in client version, read from the {@code /pulse-version.txt} resource.
 * Falls back to {@code dev} when the resource is missing, empty or unreadable.
 */
public final class PulseVersion {

    public static final String VERSION = read();

    private PulseVersion() {
    }

    private static String read() {
        try (InputStream in = PulseVersion.class.getResourceAsStream("/pulse-version.txt")) {
            if (in == null) {
                return "dev";
            }
            // Whitespace such as a trailing newline is stripped, so a file holding only a newline
            // also yields dev.
            String v = new String(in.readAllBytes(), StandardCharsets.UTF_8).strip();
            return v.isEmpty() ? "dev" : v;
        } catch (Exception e) {
            return "dev";
        }
    }
}
