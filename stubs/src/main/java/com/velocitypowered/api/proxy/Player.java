/*
 * Stand-in for the Velocity API's Player, with the members Pulse calls.
 */
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;

import java.util.Optional;

/** A player connected to the proxy. */
public interface Player extends CommandSource {

    String getUsername();

    /** Round-trip time in milliseconds, or -1 when not known yet. */
    long getPing();

    /** The backend the player is on, if any. */
    Optional<ServerConnection> getCurrentServer();
}
