/*
 * Stand-in for the Bukkit API's Chunk; Pulse only counts them.
 */
package org.bukkit;

/** A loaded chunk of a world. */
public interface Chunk {
}
