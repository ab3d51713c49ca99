/*
 * Imitates an HTTP connection without a network. A body written through the output streams
 * collects in a byte array, the URL is kept as given, and the response message, encoding and input
 * come from fields. The other request and header calls ignore their arguments and return fixed
 * null, 0 or -1 values, and the setters do nothing.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

public final class MemoryHttpConnection implements HttpConnection {
    private InputStream input;
    private String responseMessage;
    private String encoding;
    private String url;
    private ByteArrayOutputStream output;
      
	/**
	 * Leaves url null, so getURL returns null.
	 */
	public MemoryHttpConnection() {} 

	public MemoryHttpConnection(String url) {
	    this.url = url;
	}

    public final String getURL() {
        return url;
    }

    public final String getProtocol() {
        return null;
    }

    public final String getHost() {
        return null;
    }

    public final String getFile() {
        return null;
    }

    public final String getRef() {
        return null;
    }

    public final String getQuery() {
        return null;
    }

    public final int getPort() {
        return 0;
    }

    public final String getRequestMethod() {
        return null;
    }

    public final void setRequestMethod(String method) throws IOException {}

    public final String getRequestProperty(String key) {
        return null;
    }

    public final void setRequestProperty(String key, String value) throws IOException {}

    public final int getResponseCode() throws IOException {
        return 0;
    }

    public final String getResponseMessage() {
        return responseMessage;
    }

    public final long getExpiration() throws IOException {
        return 0;
    }

    public final long getDate() throws IOException {
        return 0;
    }
      
    public final long getLastModified() throws IOException {
        return 0;
    }

    public final String getHeaderField(String name) throws IOException {
        return null;
    }

    /**
     * Returns 0, not def, for any name.
     */
    public final int getHeaderFieldInt(String name, int def) throws IOException {
        return 0;
    }

    public final long getHeaderFieldDate(String name, long def) throws IOException {
        return 0;
    }

    public final String getHeaderField(int n) throws IOException {
        return null;
    }

    public final String getHeaderFieldKey(int n) throws IOException {
        return null;
    }

    public final String getType() {
        return null;
    }

    public final String getEncoding() {
        return encoding;
    }

    /**
     * -1 is the HttpConnection value for an unknown length.
     */
    public final long getLength() {
        return -1;
    }

    public final InputStream openInputStream() {
        return input;
    }

    /**
     * Each call wraps the same input in a new DataInputStream.
     */
    public final DataInputStream openDataInputStream() {
        return new DataInputStream(input);
    }

    /**
     * Closes only the streams that exist; closing a ByteArrayOutputStream leaves its bytes
     * readable.
     */
    public final void close() throws IOException {
        if (input != null) {
            input.close();
        }
        if (output != null) {
            output.close();
        }
    }

    /**
     * Created on the first call with 128 bytes of room and grows as needed. Later calls return the
     * same stream, so successive writes accumulate.
     */
    public final OutputStream openOutputStream() {
        if (output == null) output = new ByteArrayOutputStream(128);
        return output;
    }

    /**
     * Each call returns a new wrapper, and all of them write into the same byte array.
     */
    public final DataOutputStream openDataOutputStream() {
        return new DataOutputStream(openOutputStream());
    }
}
