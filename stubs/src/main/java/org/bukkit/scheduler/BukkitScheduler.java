/*
 * Stand-in for the Bukkit API's BukkitScheduler: repeating tasks on the main thread.
 */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Runs tasks on the server's main thread, counted in ticks. */
public interface BukkitScheduler {

    /** Runs {@code task} after {@code delay} ticks, then every {@code period} ticks. */
    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);
}
