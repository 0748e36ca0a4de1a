/*
 * Holds a set of nicks, keyed by the stripped, lower-cased form and mapped to the stripped form as
 * configured. replace builds a new map and publishes it through the volatile field in one write,
 * so match always sees either the whole old set or the whole new one.
 */
package app.ixvatia.pulse.common.core;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A list of player nicks to watch. Each replace swaps the previous set
 * wholesale. Matching is case-insensitive. Reads are lock-free via an
 * immutable snapshot swapped on update.
 */
public final class Watchlist {

    private volatile Map<String, String> entries = Map.of(); // lowercase -> as configured

    public void replace(List<String> nicks) {
        if (nicks == null) return; // keep the current list
        Map<String, String> next = new HashMap<>(nicks.size() * 2);
        for (String nick : nicks) {
            if (nick == null || nick.isBlank()) continue;
            // When two entries differ only in case or surrounding spaces, the later one's spelling
            // is kept.
            next.put(nick.strip().toLowerCase(Locale.ROOT), nick.strip());
        }
        entries = Map.copyOf(next);
    }

    /**
     * The configured (original-case) nick if {@code joining} is on the list,
     * else null.
     */
    public String match(String joining) {
        if (joining == null || entries.isEmpty()) return null;
        return entries.get(joining.strip().toLowerCase(Locale.ROOT));
    }

    public int size() {
        return entries.size();
    }
}
