/*
 * Stand-in for the Velocity API's PluginMessageEvent: a plugin message passing through the proxy,
 * forwarded on unless a listener marks it handled.
 */
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.ChannelMessageSource;

/** A plugin message from a player or a backend. */
public final class PluginMessageEvent {
    private final ChannelMessageSource source;
    private final ChannelIdentifier identifier;
    private final byte[] data;
    private ForwardResult result = ForwardResult.forward();

    public PluginMessageEvent(ChannelMessageSource source, ChannelIdentifier identifier, byte[] data) {
        this.source = source;
        this.identifier = identifier;
        this.data = data;
    }

    public ChannelMessageSource getSource() {
        return source;
    }

    public ChannelIdentifier getIdentifier() {
        return identifier;
    }

    public byte[] getData() {
        return data.clone();
    }

    public ForwardResult getResult() {
        return result;
    }

    public void setResult(ForwardResult result) {
        this.result = result;
    }

    /** Whether the message travels on. */
    public static final class ForwardResult {
        private static final ForwardResult FORWARD = new ForwardResult(true);
        private static final ForwardResult HANDLED = new ForwardResult(false);
        private final boolean allowed;

        private ForwardResult(boolean allowed) {
            this.allowed = allowed;
        }

        public boolean isAllowed() {
            return allowed;
        }

        public static ForwardResult forward() {
            return FORWARD;
        }

        public static ForwardResult handled() {
            return HANDLED;
        }
    }
}
