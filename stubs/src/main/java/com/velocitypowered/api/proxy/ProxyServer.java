/*
 * Stand-in for the Velocity API's ProxyServer, which no registry serves, with the members Pulse
 * calls. The host implements it.
 */
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.proxy.config.ProxyConfig;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.Collection;

/** The running proxy. */
public interface ProxyServer {

    Collection<RegisteredServer> getAllServers();

    Collection<Player> getAllPlayers();

    int getPlayerCount();

    ProxyConfig getConfiguration();

    PluginManager getPluginManager();

    ChannelRegistrar getChannelRegistrar();

    EventManager getEventManager();

    CommandManager getCommandManager();
}
