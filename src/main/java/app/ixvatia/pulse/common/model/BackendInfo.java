package app.ixvatia.pulse.common.model;

import app.ixvatia.pulse.common.json.Json;

/**
 * Describes one backend server; players and reachable stay null until measured, and toJson
 * shortens the name to 64 and the address to 253 characters.
 */
public final class BackendInfo {
    public final String name;
    public final String address;
    public Integer players;   // null while unknown
    public Boolean reachable; // null = unknown yet

    public BackendInfo(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public Json.Obj toJson() {
        return Json.obj()
                .put("name", truncate(name, 64))
                .put("address", truncate(address, 253))
                .put("players", players)
                .put("reachable", reachable);
    }

    private static String truncate(String s, int max) {
        if (s == null) return null;
        return s.length() > max ? s.substring(0, max) : s;
    }
}
