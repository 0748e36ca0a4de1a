/*
 * Stand-in for the Bukkit API's Server: the members that Pulse reaches directly or through the
 * Bukkit facade. The host implements it.
 */
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

/** The running server. */
public interface Server {

    String getBukkitVersion();

    PluginManager getPluginManager();

    Messenger getMessenger();

    File getWorldContainer();

    Collection<? extends Player> getOnlinePlayers();

    int getMaxPlayers();

    boolean getOnlineMode();

    List<World> getWorlds();

    BukkitScheduler getScheduler();
}
