/*
 * Stand-in for the Velocity API's RegisteredServer: a backend the proxy knows.
 */
package com.velocitypowered.api.proxy.server;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;

/** A backend server registered with the proxy. */
public interface RegisteredServer {

    ServerInfo getServerInfo();

    Collection<Player> getPlayersConnected();

    /** Completes when the backend answers, exceptionally when it cannot be reached. */
    CompletableFuture<ServerPing> ping();

    /** Sends through a connected player's connection; false when nobody is on it. */
    boolean sendPluginMessage(ChannelIdentifier identifier, byte[] data);
}
