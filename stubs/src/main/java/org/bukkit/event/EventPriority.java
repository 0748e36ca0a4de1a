/*
 * Stand-in for the Bukkit API's EventPriority: the default and the one Pulse asks for.
 */
package org.bukkit.event;

/** When a handler runs relative to the others. */
public enum EventPriority {
    NORMAL,
    /** Last, only to observe the outcome. */
    MONITOR
}
