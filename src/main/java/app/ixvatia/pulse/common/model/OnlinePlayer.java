/*
 * Describes one connected player and chooses a player's group. toJson shortens name, server and
 * group to 48, 64 and 32 characters.
 */
package app.ixvatia.pulse.common.model;

import app.ixvatia.pulse.common.json.Json;

import java.util.Map;
import java.util.function.Predicate;

public final class OnlinePlayer {
    public final String name;
    public final String server;
    public final String group;

    public OnlinePlayer(String name, String server, String group) {
        this.name = name;
        this.server = server;
        this.group = group;
    }

    /**
     * First group, in map order, whose permission passes the given check.
     * A throwing checker is treated as "no" and the next group is tried.
     */
    public static String firstGroup(Map<String, String> groupsInOrder,
                                    Predicate<String> hasPermission) {
        // Keys are group names and values are the permissions tested, so the result is a key; the
        // order is that of the map, which only an ordered map makes stable.
        for (Map.Entry<String, String> e : groupsInOrder.entrySet()) {
            try {
                if (hasPermission.test(e.getValue())) return e.getKey();
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    public Json.Obj toJson() {
        return Json.obj()
                .put("name", truncate(name, 48))
                .put("server", truncate(server, 64))
                .put("group", truncate(group, 32));
    }

    private static String truncate(String s, int max) {
        if (s == null) return null;
        return s.length() > max ? s.substring(0, max) : s;
    }
}
