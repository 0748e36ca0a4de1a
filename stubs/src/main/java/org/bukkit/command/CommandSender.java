/*
 * Stand-in for the Bukkit API's CommandSender: whoever runs a command.
 */
package org.bukkit.command;

/** The console or a player running a command. */
public interface CommandSender {

    String getName();

    void sendMessage(String message);

    boolean hasPermission(String name);
}
