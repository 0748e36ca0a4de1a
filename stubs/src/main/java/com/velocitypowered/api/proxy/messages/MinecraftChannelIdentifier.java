/*
 * Stand-in for the Velocity API's MinecraftChannelIdentifier: a namespace:name channel, equal to
 * any other with the same id.
 */
package com.velocitypowered.api.proxy.messages;

/** A channel in the modern namespace:name form. */
public final class MinecraftChannelIdentifier implements ChannelIdentifier {
    private final String id;

    private MinecraftChannelIdentifier(String id) {
        this.id = id;
    }

    /** Parses {@code namespace:name}. */
    public static MinecraftChannelIdentifier from(String identifier) {
        int colon = identifier.indexOf(':');
        if (colon <= 0 || colon == identifier.length() - 1) {
            throw new IllegalArgumentException("not a namespace:name channel: " + identifier);
        }
        return new MinecraftChannelIdentifier(identifier);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MinecraftChannelIdentifier m && m.id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
