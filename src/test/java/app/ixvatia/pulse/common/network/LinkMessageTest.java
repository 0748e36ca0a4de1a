/*
 * The pulse:link frames: both messages survive a round trip, and anything else decodes to null.
 */
package app.ixvatia.pulse.common.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class LinkMessageTest {

    /**
     * Writes magic, version byte, type and one field with DataOutputStream, so each string is
     * length-prefixed modified UTF-8.
     */
    private static byte[] frame(String magic, int version, String type) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeUTF(magic);
            out.writeByte(version);
            out.writeUTF(type);
            out.writeUTF("x");
        }
        return bytes.toByteArray();
    }

    @Test
    void bothMessagesSurviveARoundTripWithNullsAsEmpty() {
        // The endpoint is null when encoded and decodes as the empty string.
        LinkMessage secret = LinkMessage.decode(LinkMessage.secret("s", null, "lobby").encode());
        assertEquals(LinkMessage.TYPE_SECRET, secret.type);
        assertEquals("s", secret.secret);
        assertEquals("", secret.endpoint);
        assertEquals("lobby", secret.backendName);
        assertEquals("1.1.3", LinkMessage.decode(LinkMessage.ack("1.1.3").encode()).pluginVersion);
    }

    @Test
    void foreignTruncatedAndOversizedFramesDecodeToNull() throws IOException {
        // Wrong magic, an unaccepted version of 2 and an unknown type each decode to null.
        assertNull(LinkMessage.decode(frame("OTHER", 1, "ack")));
        assertNull(LinkMessage.decode(frame("PULSE", 2, "ack")));
        assertNull(LinkMessage.decode(frame("PULSE", 1, "hello")));
        byte[] whole = LinkMessage.secret("s", "e", "b").encode();
        // Cutting two bytes off a valid frame is enough to make decode give null.
        assertNull(LinkMessage.decode(Arrays.copyOf(whole, whole.length - 2)));
        // A 9 KiB input is rejected as oversized.
        assertNull(LinkMessage.decode(new byte[9 * 1024]));
        // Null input gives null rather than an exception.
        assertNull(LinkMessage.decode(null));
    }
}
