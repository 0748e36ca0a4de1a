/*
 * Stand-in for the Velocity API's ServerConnection: one player's connection to one backend.
 */
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.proxy.messages.ChannelMessageSource;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;

/** A player's connection to a backend. */
public interface ServerConnection extends ChannelMessageSource {

    RegisteredServer getServer();

    ServerInfo getServerInfo();

    Player getPlayer();
}
