/*
 * Stand-in for the Bukkit API's Messenger: plugin channel registration. The host implements it.
 */
package org.bukkit.plugin.messaging;

import org.bukkit.plugin.Plugin;

/** Plugin channels in and out of the server. */
public interface Messenger {

    PluginMessageListenerRegistration registerIncomingPluginChannel(Plugin plugin, String channel,
                                                                    PluginMessageListener listener);

    void registerOutgoingPluginChannel(Plugin plugin, String channel);
}
