package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.SocketConnection;

/**
 * Wrapper class around SocketConnection - a regular TCP connection.
 */
public final class SocketStream implements ByteTransport{
    public SocketConnection socket;
    public InputStream input;
    public OutputStream output;
    public int bytesSent = 0;
    public int bytesRead = 0;
    
	public final void open(SocketConnection connection) throws IOException, Exception {
        socket = connection;
        output = socket.openOutputStream();
        input = socket.openInputStream();
	}

	/**
	 * Reads exactly size bytes from the input into buf, blocking until all arrive.
	 */
	public final void read(byte[] buf, int offset, int size) throws IOException {
    	// Counted before reading, so a failed read still adds the full size.
    	bytesRead += size;
    	int n = 0;
		while (n < size) {
			int r = input.read(buf, offset + n, size - n);
			// A read of 0 or less before size bytes arrive is treated as end of stream.
			if (r <= 0) {
				throw new IOException("End of File reached");
			}
			n += r;
		}
	}

    public final void write(byte[] buf, int offset, int size) throws IOException {
    	bytesSent += size;
        output.write(buf, offset, size);
    	// Flushed on every call so each write goes out at once.
    	output.flush();
    }
    
    public final void flush() {
    }

    public final boolean isOpen() {
        return (socket != null && input != null && output != null);
    }
    
    public final void close() {
		// Each is closed even if one before it throws, so the socket is not left open.
		try {
			if (input != null) {
				input.close();
			}
		} catch (Exception e) {
			MapCanvas.logError(" closeConn ");
		}
		try {
			if (output != null) {
				output.close();
			}
		} catch (Exception e) {
			MapCanvas.logError(" closeConn ");
		}
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (Exception e) {
			MapCanvas.logError(" closeConn ");
		}
		// Fields are cleared even if a close throws, so isOpen returns false afterwards.
		input = null;
		output = null;
		socket = null;
    }
}
