/*
 * Builds the status screen as plain lines in display order from a core status snapshot, so every
 * platform's status command shows the same text. Callers colour and send each line themselves.
 */
package app.ixvatia.pulse.common.text;

import app.ixvatia.pulse.common.PulseLinks;
import app.ixvatia.pulse.common.PulseVersion;
import app.ixvatia.pulse.common.core.PulseCore;

import java.util.ArrayList;
import java.util.List;

/**
 * The status screen, rendered the same way for every platform.
 */
public final class StatusText {

    private StatusText() {}

    /**
     * @param software the platform's software name; "Velocity" is shown as a proxy
     * @param extra    a platform-specific line to append, or {@code null}
     */
    public static List<String> render(PulseCore.StatusSnapshot s, String software, String extra) {
        List<String> lines = new ArrayList<>();

        // Only the exact string Velocity gets the proxy marker; any other software name is shown
        // unchanged.
        lines.add("Ixvatia Pulse " + PulseVersion.VERSION + " on " + software
                + ("Velocity".equals(software) ? " (proxy)" : ""));

        // A status with no case below adds no status line at all.
        switch (s.status()) {
            case REPORTING -> lines.add("Status: reporting every " + s.intervalSeconds() + "s");
            case REGISTERING -> lines.add("Status: registering with " + s.endpoint());
            case WAITING -> lines.add("Status: waiting " + s.retryInSeconds()
                    + "s before the next attempt");
            // A null reason is shown as an unexpected error.
            case DISABLED -> lines.add("Status: stopped — "
                    + (s.disabledReason() == null ? "an unexpected error" : s.disabledReason()));
            default -> { }
        }

        if (s.linked()) {
            // Ids longer than eight characters are cut: a 36-character id shows its first eight
            // characters plus an ellipsis.
            lines.add("Linked to " + s.endpoint()
                    + (s.serverId() == null ? "" : " (server " + shortId(s.serverId()) + ")"));
        } else {
            lines.add("Not linked yet. It registers itself — nothing for you to do.");
        }

        lines.add("Pushes: " + s.pushes() + " ok, " + s.accepted() + " samples accepted"
                + (s.rejected() > 0 ? ", " + s.rejected() + " rejected" : ""));

        lines.add("Queue: " + s.queuedSamples() + " waiting"
                + (s.droppedSamples() > 0 ? ", " + s.droppedSamples() + " dropped during outages" : ""));

        // Any restart reason other than crash, including null, is reported as a clean shutdown.
        lines.add("This run: restart #" + s.restartCount() + ", previous shutdown was "
                + ("crash".equals(s.restartReason()) ? "unclean" : "clean"));

        if (s.watchlistSize() > 0) {
            lines.add("Watchlist: " + s.watchlistSize() + " name(s), matched locally");
        }

        if (!s.errorCounting()) {
            lines.add("Error counting: unavailable on this server");
        }

        if (s.serverMessage() != null) {
            lines.add("Notice: " + s.serverMessage());
        }

        // An empty extra line is skipped, just as a null one is.
        if (extra != null && !extra.isEmpty()) lines.add(extra);

        // The app download link is always the last line, whatever the status.
        lines.add("Get the app: " + PulseLinks.APP_STORE);
        return lines;
    }

    private static String shortId(String id) {
        return id.length() <= 8 ? id : id.substring(0, 8) + "…";
    }
}
