/*
 * Stand-in for the Bukkit API's PluginMessageListener.
 */
package org.bukkit.plugin.messaging;

import org.bukkit.entity.Player;

/** Receives messages on an incoming plugin channel. */
public interface PluginMessageListener {

    void onPluginMessageReceived(String channel, Player player, byte[] message);
}
