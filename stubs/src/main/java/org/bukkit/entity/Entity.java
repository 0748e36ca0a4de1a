/*
 * Stand-in for the Bukkit API's Entity; Pulse only counts them per world.
 */
package org.bukkit.entity;

/** Anything that lives in a world. */
public interface Entity {
}
