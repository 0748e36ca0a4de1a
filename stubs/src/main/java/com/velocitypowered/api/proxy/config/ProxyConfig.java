/*
 * Stand-in for the Velocity API's ProxyConfig, with the member Pulse reads.
 */
package com.velocitypowered.api.proxy.config;

/** The proxy's configuration. */
public interface ProxyConfig {

    /** The player limit shown to clients. */
    int getShowMaxPlayers();
}
