/*
 * Stand-in for the Bukkit API's BukkitTask, the handle runTaskTimer returns.
 */
package org.bukkit.scheduler;

/** A scheduled task. */
public interface BukkitTask {

    void cancel();
}
