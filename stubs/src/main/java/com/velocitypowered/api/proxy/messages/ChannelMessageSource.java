/*
 * Stand-in for the Velocity API's ChannelMessageSource marker.
 */
package com.velocitypowered.api.proxy.messages;

/** Something that can send a plugin message to the proxy. */
public interface ChannelMessageSource {
}
