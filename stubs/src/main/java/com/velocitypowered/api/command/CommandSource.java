/*
 * Stand-in for the Velocity API's CommandSource: an Adventure audience with permissions.
 */
package com.velocitypowered.api.command;

import net.kyori.adventure.audience.Audience;

/** The console or a player running a command. */
public interface CommandSource extends Audience {

    boolean hasPermission(String permission);
}
