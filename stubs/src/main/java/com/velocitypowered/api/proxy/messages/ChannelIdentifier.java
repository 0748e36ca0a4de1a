/*
 * Stand-in for the Velocity API's ChannelIdentifier.
 */
package com.velocitypowered.api.proxy.messages;

/** Names a plugin message channel. */
public interface ChannelIdentifier {

    String getId();
}
