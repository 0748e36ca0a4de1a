/*
 * Stand-in for the Velocity API's CommandMeta: a command's name, aliases and owning plugin.
 */
package com.velocitypowered.api.command;

import java.util.Collection;

/** How a command is registered. */
public interface CommandMeta {

    /** The name and every alias. */
    Collection<String> getAliases();

    Object getPlugin();

    /** Builds a CommandMeta. */
    interface Builder {

        Builder aliases(String... aliases);

        Builder plugin(Object plugin);

        CommandMeta build();
    }
}
