/*
 * Stand-in for the Velocity API's EventManager. The host implements it.
 */
package com.velocitypowered.api.event;

/** Delivers events to the {@link Subscribe} methods of registered listeners. */
public interface EventManager {

    void register(Object plugin, Object listener);
}
