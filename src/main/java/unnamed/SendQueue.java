package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * ServerLink's outgoing requests: each flushed message waits here until a sender is set, and at
 * most window messages are sent before their replies are acknowledged. count is the number of
 * requests not yet answered.
 */
public final class SendQueue implements ByteTransport {
    public int count;
    private Vector waiting;
    private ByteArrayOutputStream message = new ByteArrayOutputStream();
    private DataStream sender;
    private int window;
    private int sent;

    public SendQueue(int capacity, int increment) {
        waiting = new Vector(capacity, increment);
    }

    public final void read(byte[] buffer, int offset, int length) throws IOException {
        throw new IOException("Write only");
    }

    public final synchronized void write(byte[] buffer, int offset, int length) {
        message.write(buffer, offset, length);
    }

    /** Ends the message being written. */
    public final synchronized void flush() throws IOException {
        waiting.addElement(message.toByteArray());
        message.reset();
        // count covers queued and in-flight requests. It rises here and falls only on acknowledge,
        // or when a new sender drops the in-flight ones.
        count++;
        sendWaiting();
    }

    /** A new connection: nothing is in flight on it yet. */
    public final synchronized void setSender(DataStream stream, int window) throws IOException {
        this.sender = stream;
        this.window = window;
        // Requests sent on the previous connection stop being counted. They have already left
        // waiting, so they are not sent again.
        count -= sent;
        sent = 0;
        sendWaiting();
    }

    /** A reply arrived. */
    public final synchronized void acknowledge() throws IOException {
        // A reply with nothing in flight changes no count.
        if (sent > 0) {
            sent--;
            count--;
        }
        sendWaiting();
    }

    private void sendWaiting() throws IOException {
        // Oldest first. Sending stops when there is no sender, the window is full or the queue is
        // empty, so a window of 0 sends nothing.
        while (sender != null && sent < window && waiting.size() > 0) {
            byte[] next = (byte[]) waiting.elementAt(0);
            waiting.removeElementAt(0);
            sent++;
            sender.writeBytes(next, 0, next.length);
        }
    }
}
