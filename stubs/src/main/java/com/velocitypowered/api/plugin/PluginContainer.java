/*
 * Stand-in for the Velocity API's PluginContainer.
 */
package com.velocitypowered.api.plugin;

import java.util.Optional;

/** A loaded plugin. */
public interface PluginContainer {

    Optional<?> getInstance();
}
