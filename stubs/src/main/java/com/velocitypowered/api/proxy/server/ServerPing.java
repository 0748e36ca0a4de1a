/*
 * Stand-in for the Velocity API's ServerPing, what a successful ping() completes with.
 */
package com.velocitypowered.api.proxy.server;

/** A backend's answer to a ping. */
public final class ServerPing {
}
