/*
 * Stand-in for the Velocity API's ProxyInitializeEvent.
 */
package com.velocitypowered.api.event.proxy;

/** The proxy has started; plugins set themselves up. */
public final class ProxyInitializeEvent {
}
