/*
 * Stand-in for the Velocity API's SimpleCommand: a command given its arguments as split words.
 */
package com.velocitypowered.api.command;

import java.util.List;

/** A command run with its arguments split on spaces. */
public interface SimpleCommand extends Command {

    void execute(Invocation invocation);

    default boolean hasPermission(Invocation invocation) {
        return true;
    }

    default List<String> suggest(Invocation invocation) {
        return List.of();
    }

    /** One run of the command. */
    interface Invocation {

        CommandSource source();

        String alias();

        String[] arguments();
    }
}
