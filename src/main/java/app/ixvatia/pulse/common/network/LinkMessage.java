/*
 * Defines the two messages of the proxy-backend handshake and turns them into bytes and back.
 * Messages come only from the secret and ack factories, so the type is always one of the two type
 * constants. Encode writes the magic, the version, the type and then that type's fields. Decode
 * reads them back in the same order and rebuilds the message through the same factories. A null
 * field is written as an empty string, so after a round trip it comes back empty rather than null.
 */
package app.ixvatia.pulse.common.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The plugin messages Pulse exchanges between a proxy and its backends.
 *
 * <ul>
 *   <li>{@code secret}: proxy to backend, carrying the network secret, the
 *       endpoint the proxy reports to and the name the proxy knows the backend
 *       by.</li>
 *   <li>{@code ack}: backend to proxy, confirming it runs Pulse and which
 *       version.</li>
 * </ul>
 *
 * <h3>Framing</h3>
 * Written with {@link DataOutputStream}: the magic string, a version byte, the
 * type, then that type's fields as UTF strings. Decoding is bounded in size and
 * yields {@code null} for anything that does not fit this layout.
 */
public final class LinkMessage {

    /** One identifier, exactly, on both transports. */
    public static final String CHANNEL = "pulse:link";

    /** Written at the start of every message, a cheap check for a payload
     *  that is not ours. */
    private static final String MAGIC = "PULSE";
    /**
     * Decode compares this byte exactly, so changing it makes each side reject every frame from a
     * peer still on the old value.
     */
    private static final int VERSION = 1;

    /**
     * Each type string is both the value on the wire and the switch label in encode and decode, so
     * editing one changes the protocol.
     */
    public static final String TYPE_SECRET = "secret";
    public static final String TYPE_ACK = "ack";

    /** Largest payload {@link #decode} accepts. */
    private static final int MAX_BYTES = 8 * 1024;

    public final String type;
    /** {@code secret} only. */
    public final String secret;
    /** {@code secret} only: the endpoint the proxy reports to. */
    public final String endpoint;
    /** {@code secret} only: the name the proxy knows this backend by. */
    public final String backendName;
    /** {@code ack} only. */
    public final String pluginVersion;

    /**
     * Private, so every instance comes from a factory with a known type; fields that type does not
     * use stay null.
     */
    private LinkMessage(String type, String secret, String endpoint,
                        String backendName, String pluginVersion) {
        this.type = type;
        this.secret = secret;
        this.endpoint = endpoint;
        this.backendName = backendName;
        this.pluginVersion = pluginVersion;
    }

    public static LinkMessage secret(String secret, String endpoint, String backendName) {
        return new LinkMessage(TYPE_SECRET, secret, endpoint, backendName, null);
    }

    public static LinkMessage ack(String pluginVersion) {
        return new LinkMessage(TYPE_ACK, null, null, null, pluginVersion);
    }

    /** Encode to the bytes put on {@link #CHANNEL}. */
    public byte[] encode() {
        // 128 is only the starting capacity; the buffer grows as longer fields are written.
        var bytes = new ByteArrayOutputStream(128);
        try (var out = new DataOutputStream(bytes)) {
            // writeUTF puts a two-byte length before each string, so a field whose encoding
            // exceeds 65535 bytes throws, and that surfaces below as an IllegalStateException.
            out.writeUTF(MAGIC);
            out.writeByte(VERSION);
            out.writeUTF(type);
            switch (type) {
                case TYPE_SECRET -> {
                    out.writeUTF(nullToEmpty(secret));
                    out.writeUTF(nullToEmpty(endpoint));
                    out.writeUTF(nullToEmpty(backendName));
                }
                case TYPE_ACK -> out.writeUTF(nullToEmpty(pluginVersion));
                // Not reachable through the factories, which only ever set the two known types.
                default -> throw new IOException("unknown link message type " + type);
            }
        } catch (IOException e) {
            // A ByteArrayOutputStream cannot fail and the type is constrained.
            throw new IllegalStateException(e);
        }
        // Read after the try block has closed the stream, so every written byte is in the buffer.
        return bytes.toByteArray();
    }

    /**
     * Decode a message, or {@code null} if it is not ours, not this version of
     * the protocol, or malformed.
     * <p>{@code null} rather than a throw, so a bad frame is ignored quietly.
     */
    public static LinkMessage decode(byte[] data) {
        // Null, very short and oversized payloads are refused before any parsing, which also caps
        // how much the string reads can consume.
        if (data == null || data.length < 4 || data.length > MAX_BYTES) return null;
        try (var in = new DataInputStream(new ByteArrayInputStream(data))) {
            if (!MAGIC.equals(in.readUTF())) return null;
            if (in.readByte() != VERSION) return null;
            String type = in.readUTF();
            return switch (type) {
                // Java evaluates arguments left to right, so the three reads land in secret,
                // endpoint and backendName, the order encode wrote them.
                case TYPE_SECRET -> secret(in.readUTF(), in.readUTF(), in.readUTF());
                case TYPE_ACK -> ack(in.readUTF());
                default -> null;
            };
        } catch (IOException | RuntimeException e) {
            // A truncated frame raises EOFException and bad string data raises
            // UTFDataFormatException, both IOExceptions; runtime failures are caught too, so
            // decode never throws. Bytes after the last field are not checked.
            return null;
        }
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
