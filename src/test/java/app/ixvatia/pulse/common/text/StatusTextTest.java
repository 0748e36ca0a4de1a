/*
 * The status screen's lines for each state.
 */
package app.ixvatia.pulse.common.text;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.ixvatia.pulse.common.PulseLinks;
import app.ixvatia.pulse.common.PulseVersion;
import app.ixvatia.pulse.common.core.PulseCore;
import app.ixvatia.pulse.common.core.PulseCore.Status;

import java.util.List;

import org.junit.jupiter.api.Test;

class StatusTextTest {

    @Test
    void showsOnlyWhatAppliesWithTheAppLinkLast() {
        // All counters are zero and there is no server id, watchlist, notice or network line, so
        // only the base lines show.
        PulseCore.StatusSnapshot quiet = new PulseCore.StatusSnapshot(Status.REGISTERING, null, false, null,
                "http://api", 30, 0, 0, 0, 0, 0, 0, true, 0, "clean", 1, null);
        assertEquals(List.of(
                "Ixvatia Pulse " + PulseVersion.VERSION + " on Paper",
                "Status: registering with http://api",
                "Not linked yet. It registers itself — nothing for you to do.",
                "Pushes: 0 ok, 0 samples accepted",
                "Queue: 0 waiting",
                "This run: restart #1, previous shutdown was clean",
                "Get the app: " + PulseLinks.APP_STORE), StatusText.render(quiet, "Paper", ""));

        // Nonzero rejected and dropped counts, a watchlist, a notice and a previous reason of
        // crash each add or change a line.
        PulseCore.StatusSnapshot busy = new PulseCore.StatusSnapshot(Status.DISABLED, null, true,
                "0123456789", "http://api", 30, 4, 2, 9, 8, 1, 3, false, 0, "crash", 7, "Maintenance");
        assertEquals(List.of(
                "Ixvatia Pulse " + PulseVersion.VERSION + " on Velocity (proxy)",
                "Status: stopped — an unexpected error",
                "Linked to http://api (server 01234567…)",
                "Pushes: 9 ok, 8 samples accepted, 1 rejected",
                "Queue: 4 waiting, 2 dropped during outages",
                "This run: restart #7, previous shutdown was unclean",
                "Watchlist: 3 name(s), matched locally",
                "Error counting: unavailable on this server",
                "Notice: Maintenance",
                "Network: 1 backend(s)",
                "Get the app: " + PulseLinks.APP_STORE), StatusText.render(busy, "Velocity", "Network: 1 backend(s)"));
    }
}
