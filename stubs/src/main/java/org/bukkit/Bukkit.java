/*
 * Stand-in for the Bukkit API, which no registry serves: the static facade over the running
 * server, with only the members Pulse calls. Each call is handed to the Server the host sets.
 */
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** Static access to the one running {@link Server}. */
public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    /** Called once by the host before any plugin loads. */
    public static void setServer(Server server) {
        Bukkit.server = server;
    }

    public static Server getServer() {
        return server;
    }

    public static String getBukkitVersion() {
        return server.getBukkitVersion();
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static File getWorldContainer() {
        return server.getWorldContainer();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static int getMaxPlayers() {
        return server.getMaxPlayers();
    }

    public static boolean getOnlineMode() {
        return server.getOnlineMode();
    }

    public static List<World> getWorlds() {
        return server.getWorlds();
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }
}
