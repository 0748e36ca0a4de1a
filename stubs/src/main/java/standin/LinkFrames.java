/*
 * Part of the stand-in hosts: the frames the proxy stand-in and the Bukkit server stand-in
 * exchange over one TCP connection per player. The proxy opens it with a login frame naming the
 * player; after that either side sends message frames (channel, length, bytes). Closing the
 * connection is the player leaving.
 */
package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

/** Writing and reading link frames. */
final class LinkFrames {
    private static final String LOGIN = "login";
    private static final String MESSAGE = "message";
    /** Larger than any plugin message a client may carry. */
    private static final int MAX_MESSAGE = 32 * 1024;

    /** Receives the message frames of one connection. */
    interface MessageHandler {
        void onMessage(String channel, byte[] data);
    }

    private LinkFrames() {
    }

    static void writeLogin(DataOutputStream out, String player) throws IOException {
        synchronized (out) {
            out.writeUTF(LOGIN);
            out.writeUTF(player);
            out.flush();
        }
    }

    static void writeMessage(DataOutputStream out, String channel, byte[] data) throws IOException {
        synchronized (out) {
            out.writeUTF(MESSAGE);
            out.writeUTF(channel);
            out.writeInt(data.length);
            out.write(data);
            out.flush();
        }
    }

    /** The player named by the login frame, or null when the peer closed without one. */
    static String readLogin(DataInputStream in) throws IOException {
        try {
            if (!LOGIN.equals(in.readUTF())) throw new IOException("expected a login frame");
            return in.readUTF();
        } catch (EOFException e) {
            return null;
        }
    }

    /** Hands each message frame on until the connection ends. */
    static void readMessages(DataInputStream in, MessageHandler handler) throws IOException {
        while (true) {
            String kind;
            try {
                kind = in.readUTF();
            } catch (EOFException e) {
                return;
            }
            if (!MESSAGE.equals(kind)) throw new IOException("unexpected frame " + kind);
            String channel = in.readUTF();
            int length = in.readInt();
            if (length < 0 || length > MAX_MESSAGE) throw new IOException("bad message length " + length);
            byte[] data = new byte[length];
            in.readFully(data);
            handler.onMessage(channel, data);
        }
    }
}
