/*
 * Stand-in for the Bukkit API's World, with the members Pulse reads for its world figures.
 */
package org.bukkit;

import java.util.List;

import org.bukkit.entity.Entity;

/** A loaded world. */
public interface World {

    String getName();

    Chunk[] getLoadedChunks();

    List<Entity> getEntities();
}
