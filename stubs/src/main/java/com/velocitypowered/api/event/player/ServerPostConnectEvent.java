/*
 * Stand-in for the Velocity API's ServerPostConnectEvent.
 */
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;

/** A player has finished connecting to a backend. */
public final class ServerPostConnectEvent {
    private final Player player;

    public ServerPostConnectEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
