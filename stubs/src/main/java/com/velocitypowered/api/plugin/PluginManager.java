/*
 * Stand-in for the Velocity API's PluginManager, with the member Pulse calls.
 */
package com.velocitypowered.api.plugin;

import java.util.Collection;

/** The loaded plugins. */
public interface PluginManager {

    Collection<PluginContainer> getPlugins();
}
