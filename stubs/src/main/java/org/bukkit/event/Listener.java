/*
 * Stand-in for the Bukkit API's Listener marker.
 */
package org.bukkit.event;

/** Marks a class whose {@link EventHandler} methods receive events. */
public interface Listener {
}
