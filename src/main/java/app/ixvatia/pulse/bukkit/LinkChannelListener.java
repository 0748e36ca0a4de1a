package app.ixvatia.pulse.bukkit;

import app.ixvatia.pulse.common.PulseVersion;
import app.ixvatia.pulse.common.config.PulseConfig;
import app.ixvatia.pulse.common.core.PulseCore;
import app.ixvatia.pulse.common.network.LinkMessage;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.PluginMessageListener;

/**
 * Receives the proxy's network secret on the pulse:link channel.
 */
final class LinkChannelListener implements PluginMessageListener {
    private final Plugin plugin;
    private final PulseCore core;
    private final PulseConfig config;

    LinkChannelListener(Plugin plugin, PulseCore core, PulseConfig config) {
        this.plugin = plugin;
        this.core = core;
        this.config = config;
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        // A server in online mode has no proxy in front of it, so a message on the link channel
        // can only come from a player's own client.
        if (!LinkMessage.CHANNEL.equals(channel) || core == null || Bukkit.getOnlineMode()) return;
        LinkMessage msg = LinkMessage.decode(message);
        if (msg == null || !LinkMessage.TYPE_SECRET.equals(msg.type)) return;

        // Refuse a secret from a proxy that reports to a different Pulse endpoint.
        String proxyEndpoint = msg.endpoint == null ? "" : msg.endpoint.strip();
        if (!proxyEndpoint.isEmpty() && !proxyEndpoint.equals(config.endpoint())) {
            plugin.getLogger().warning("The proxy reports a different Pulse endpoint ("
                    + proxyEndpoint + ") than this server uses (" + config.endpoint()
                    + "). Set them to match to join the network.");
            return;
        }

        core.applyNetworkSecret(msg.secret, msg.backendName);

        // Acknowledge the proxy.
        try {
            player.sendPluginMessage(plugin, LinkMessage.CHANNEL, LinkMessage.ack(PulseVersion.VERSION).encode());
        } catch (Throwable t) {
            plugin.getLogger().fine("could not acknowledge the proxy: " + t);
        }
    }
}
