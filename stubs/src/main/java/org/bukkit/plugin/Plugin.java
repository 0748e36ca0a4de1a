/*
 * Stand-in for the Bukkit API's Plugin, with the members Pulse calls.
 */
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

/** A loaded plugin. */
public interface Plugin {

    String getName();

    File getDataFolder();

    Logger getLogger();
}
