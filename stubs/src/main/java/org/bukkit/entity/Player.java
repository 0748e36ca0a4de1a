/*
 * Stand-in for the Bukkit API's Player, with the members Pulse calls.
 */
package org.bukkit.entity;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

/** A connected player. */
public interface Player extends Entity, CommandSender {

    /** Round-trip time to the client in milliseconds. */
    int getPing();

    /** Sends a message on a plugin channel registered as outgoing by {@code source}. */
    void sendPluginMessage(Plugin source, String channel, byte[] message);
}
