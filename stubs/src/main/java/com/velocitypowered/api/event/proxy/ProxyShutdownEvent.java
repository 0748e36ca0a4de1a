/*
 * Stand-in for the Velocity API's ProxyShutdownEvent.
 */
package com.velocitypowered.api.event.proxy;

/** The proxy is stopping. */
public final class ProxyShutdownEvent {
}
