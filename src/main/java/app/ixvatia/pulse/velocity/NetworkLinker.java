/*
 * Runs the proxy side of the handshake, driven by two events. When a player reaches a backend, the
 * known secret is offered to that backend at most once per resend interval. When a backend sends a
 * message on the link channel, its acknowledgement is recorded under its name. The secret is
 * volatile and both maps are concurrent, so the event handlers and the command read and update
 * them without a lock. setSecret clears both maps when the secret changes, so every backend is
 * offered the new one.
 */
package app.ixvatia.pulse.velocity;

import app.ixvatia.pulse.common.network.LinkMessage;
import app.ixvatia.pulse.common.platform.PulseLogger;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.event.player.ServerPostConnectEvent;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Proxy side of the link handshake.
 *
 * <p>When a player reaches a backend, the proxy offers that backend the network
 * secret over the {@link LinkMessage#CHANNEL} plugin channel. A backend running
 * Pulse answers with an acknowledgement, which is recorded by backend name.
 */
final class NetworkLinker {

    /**
     * Velocity's identifier for the same channel string, used both to send and to match incoming
     * messages.
     */
    static final MinecraftChannelIdentifier CHANNEL =
            MinecraftChannelIdentifier.from(LinkMessage.CHANNEL);

    /** Minimum time between two offers of the secret to the same backend. */
    private static final long RESEND_AFTER_MS = 10 * 60_000;

    private final PulseLogger logger;
    private final Supplier<String> endpoint;

    /**
     * Volatile so that a secret set on one thread is seen by the event handlers on another.
     */
    private volatile String secret;

    /** last time a secret was offered to each backend, by name */
    private final Map<String, Long> lastSentAt = new ConcurrentHashMap<>();
    /** backends that say they are running Pulse, by name */
    private final Map<String, String> acknowledged = new ConcurrentHashMap<>();

    NetworkLinker(PulseLogger logger, Supplier<String> endpoint) {
        this.logger = logger;
        this.endpoint = endpoint;
    }

    /**
     * A null, empty or unchanged secret returns early. Setting the first secret is not a rotation,
     * so nothing is cleared; only a change from one non-null value to another resets both maps.
     */
    void setSecret(String secret) {
        if (secret == null || secret.isEmpty() || secret.equals(this.secret)
                && this.secret != null) {
            return;
        }
        boolean rotated = this.secret != null && !this.secret.equals(secret);
        this.secret = secret;
        if (rotated) {
            // a rotated secret must reach every backend again
            lastSentAt.clear();
            acknowledged.clear();
            logger.info("The network secret changed; backends will be re-issued it as players reach them.");
        }
    }

    boolean hasSecret() {
        return secret != null && !secret.isEmpty();
    }

    Map<String, String> acknowledged() {
        // An immutable snapshot, so callers can iterate it while later acknowledgements arrive.
        return Map.copyOf(acknowledged);
    }

    @Subscribe
    public void onServerConnected(ServerPostConnectEvent event) {
        try {
            Optional<ServerConnection> connection = event.getPlayer().getCurrentServer();
            // Uses the player's current server; if there is none, nothing is offered.
            connection.ifPresent(server -> offerSecret(server.getServer()));
        } catch (Throwable t) {
            // offering the secret must never be able to break a server switch
            logger.debug("could not offer the network secret: " + t);
        }
    }

    @Subscribe
    public void onPluginMessage(PluginMessageEvent event) {
        if (!CHANNEL.equals(event.getIdentifier())) return;
        // keep the message from being forwarded any further
        event.setResult(PluginMessageEvent.ForwardResult.handled());

        // Only a backend connection can acknowledge; a message from a player is dropped here after
        // being marked handled.
        if (!(event.getSource() instanceof ServerConnection connection)) return;

        LinkMessage in = LinkMessage.decode(event.getData());
        // Only acks are recorded; an undecodable frame or a secret message is ignored.
        if (in == null || !LinkMessage.TYPE_ACK.equals(in.type)) return;

        String name = connection.getServerInfo().getName();
        String version = in.pluginVersion == null ? "unknown" : in.pluginVersion;
        // put returns the previous value, so the join is logged only on a backend's first ack
        // since the last clear; a repeat ack updates the version silently.
        if (acknowledged.put(name, version) == null) {
            logger.info("Backend \"" + name + "\" is running Pulse " + version + " and has joined the network.");
        }
    }

    private void offerSecret(RegisteredServer server) {
        // Nothing is offered before the proxy holds a secret.
        if (!hasSecret()) return;

        ServerInfo info = server.getServerInfo();
        String name = info.getName();

        long now = System.currentTimeMillis();
        Long last = lastSentAt.get(name);
        // Example: after an offer at t=0, a connection at t=300000 ms is skipped and one at
        // t=600000 ms sends again.
        if (last != null && now - last < RESEND_AFTER_MS) return;
        // The time is stored before sending, so even a send with no route waits the full interval
        // before the next try.
        lastSentAt.put(name, now);

        // The endpoint supplier is read on every offer, so an endpoint change takes effect at the
        // next offer.
        byte[] payload = LinkMessage.secret(secret, endpoint.get(), name).encode();
        // false when no connection to that backend could carry the message
        boolean sent = server.sendPluginMessage(CHANNEL, payload);
        logger.debug("offered the network secret to \"" + name + "\": "
                + (sent ? "sent" : "no route"));
    }
}
