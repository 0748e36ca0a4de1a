/*
 * Stand-in for the Velocity API's ChannelRegistrar.
 */
package com.velocitypowered.api.proxy.messages;

/** Registers the plugin channels the proxy listens on. */
public interface ChannelRegistrar {

    void register(ChannelIdentifier... identifiers);
}
