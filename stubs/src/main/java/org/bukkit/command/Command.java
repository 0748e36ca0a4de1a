/*
 * Stand-in for the Bukkit API's Command: a named command.
 */
package org.bukkit.command;

/** A command known to the server. */
public abstract class Command {
    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
