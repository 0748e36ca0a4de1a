/*
 * Stand-in for the Velocity API's Command marker.
 */
package com.velocitypowered.api.command;

/** A command the proxy runs. */
public interface Command {
}
