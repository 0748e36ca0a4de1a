/*
 * Stand-in for the Velocity API's CommandManager. The host implements it.
 */
package com.velocitypowered.api.command;

/** Keeps the proxy's commands. */
public interface CommandManager {

    CommandMeta.Builder metaBuilder(String alias);

    void register(CommandMeta meta, Command command);
}
