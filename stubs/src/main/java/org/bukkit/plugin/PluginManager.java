/*
 * Stand-in for the Bukkit API's PluginManager, with the members Pulse calls. The host implements
 * it.
 */
package org.bukkit.plugin;

import org.bukkit.event.Listener;

/** Keeps the loaded plugins and their listeners. */
public interface PluginManager {

    Plugin[] getPlugins();

    void registerEvents(Listener listener, Plugin plugin);

    void disablePlugin(Plugin plugin);
}
